/*
 * Maps DBModel requests onto SQLiteDatabase calls, and result rows back onto objects by
 * reflection. Reads go through queryList, which runs the model's query parts and turns each row
 * into a new instance via cursor2Object and toFieldValue; query takes the first of those. Writes
 * take the table name and ContentValues from the model. The bulk variants funnel through
 * inTransaction, so a list either commits together or, if a call throws, not at all.
 */
package org.quatetix.library.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.quatetix.library.db.orm.DBModel;
import org.quatetix.library.db.orm.IOrmCURD;

/**
 * The CRUD of {@link IOrmCURD} over an SQLiteDatabase that the caller opens; it creates no
 * schema. Values always travel as parameters.
 */
public class SqliteHelper implements IOrmCURD {

    /** The operations that {@link #inTransaction} runs */
    private static final int INSERT = 1 ;
    private static final int REPLACE = 2 ;
    private static final int UPDATE = 3 ;

    /**
     * Owned by the caller: nothing here opens or closes it, so it must be open for every call.
     */
    private final SQLiteDatabase mDatabase ;

    public SqliteHelper(SQLiteDatabase database) {
        mDatabase = database ;
    }

    /**
     * @return whether the type is a primitive, its wrapper or String
     */
    public static boolean isBasicType(Class<?> type) {
        // cursor2Object fills only fields whose type passes this check; an enum, date or nested
        // model field keeps whatever the constructor set.
        return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
               || type == Short.class || type == Byte.class || type == Float.class || type == Double.class
               || type == Boolean.class || type == Character.class ;
    }

    @Override
    public <T> T query(DBModel dbModel, Class<T> clazz) {
        List<T> list = queryList(dbModel, clazz) ;
        // Every matching row is still read and mapped before the first is taken; only a limit in
        // the model keeps the read to one row.
        return list.isEmpty() ? null : list.get(0) ;
    }

    @Override
    public <T> List<T> queryList(DBModel dbModel, Class<T> clazz) {
        List<T> result = new ArrayList<T>() ;
        // The model's fields go to SQLiteDatabase.query unchanged; null columns select every
        // column and a null orderBy gives no order.
        Cursor cursor = mDatabase.query(dbModel.distinct, dbModel.getTableName(), dbModel.columns,
                                        dbModel.selection, dbModel.selectionArgs, dbModel.groupBy, dbModel.having,
                                        dbModel.orderBy, dbModel.limit) ;
        try {
            while (cursor.moveToNext()) {
                result.add(cursor2Object(cursor, clazz)) ;
            }
        } finally {
            // Closed in finally, so an exception thrown while mapping a row does not leak the
            // cursor.
            cursor.close() ;
        }
        return result ;
    }

    @Override
    public long insert(DBModel dbModel) {
        // SQLiteDatabase.insert returns the new row ID, or -1 when the row could not be inserted;
        // inTransaction counts on that -1.
        return mDatabase.insert(dbModel.getTableName(), null, dbModel.toContentValues()) ;
    }

    @Override
    public int bulkInsert(List<? extends DBModel> models) {
        return inTransaction(models, INSERT) ;
    }

    @Override
    public long replace(DBModel dbModel) {
        // SQLite's replace deletes a row that clashes on a unique key before inserting; like
        // insert, it returns the row ID or -1.
        return mDatabase.replace(dbModel.getTableName(), null, dbModel.toContentValues()) ;
    }

    @Override
    public int bulkReplace(List<? extends DBModel> models) {
        return inTransaction(models, REPLACE) ;
    }

    @Override
    public int update(DBModel dbModel) {
        // Changes the rows matching whereClause, with whereArgs bound to its ? marks, and returns
        // how many changed; a null whereClause updates every row.
        return mDatabase.update(dbModel.getTableName(), dbModel.toContentValues(), dbModel.whereClause,
                                dbModel.whereArgs) ;
    }

    @Override
    public int bulkUpdate(List<? extends DBModel> models) {
        return inTransaction(models, UPDATE) ;
    }

    /**
     * Runs the operation on every model in one transaction.
     * @return the rows that the operations changed
     */
    private int inTransaction(List<? extends DBModel> models, int operation) {
        // The count depends on the operation: update adds the rows each model changed, while
        // insert and replace add one per model whose call did not return -1. For example, three
        // inserts with one failing give 2, and three updates touching 0, 2 and 1 rows give 3.
        int count = 0 ;
        mDatabase.beginTransaction() ;
        try {
            for (DBModel model : models) {
                if (operation == UPDATE) {
                    count += update(model) ;
                } else if ((operation == INSERT ? insert(model) : replace(model)) != -1) {
                    count++ ;
                }
            }
            // Reached only when no call threw; without it, endTransaction rolls back every write
            // in the list.
            mDatabase.setTransactionSuccessful() ;
        } finally {
            // In finally, so the transaction ends even on an exception, which then propagates and
            // no count is returned.
            mDatabase.endTransaction() ;
        }
        return count ;
    }

    @Override
    public int delete(DBModel dbModel) {
        return mDatabase.delete(dbModel.getTableName(), dbModel.whereClause, dbModel.whereArgs) ;
    }

    /**
     * @return a new T whose &#064;DbFieldInfo fields are set from the columns of the same name
     */
    private <T> T cursor2Object(Cursor cursor, Class<T> clazz) {
        try {
            // Needs a no-argument constructor that this code can reach; otherwise the exceptions
            // caught below are rethrown as IllegalArgumentException.
            T object = clazz.newInstance() ;
            // getDeclaredFields lists only the class's own fields, so annotated fields of a
            // superclass stay unset.
            for (Field field : clazz.getDeclaredFields()) {
                DbFieldInfo fieldInfo = field.getAnnotation(DbFieldInfo.class) ;
                int index = fieldInfo == null ? -1 : cursor.getColumnIndex(fieldInfo.columnName()) ;
                // A field keeps its default when it has no DbFieldInfo, its column is not among
                // this cursor's columns, the value is SQL NULL, or its type is not basic.
                if (index == -1 || cursor.isNull(index) || !isBasicType(field.getType())) {
                    continue ;
                }
                // Lets private fields be written.
                field.setAccessible(true) ;
                field.set(object, toFieldValue(cursor, index, field.getType())) ;
            }
            return object ;
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Class：" + clazz.getSimpleName() + " could not be created", e) ;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Class：" + clazz.getSimpleName() + " could not be created", e) ;
        }
    }

    private Object toFieldValue(Cursor cursor, int index, Class<?> type) {
        // Picks the Cursor getter by field type and boxes the result for Field.set; after
        // isBasicType's filter, only String falls through to getString.
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index) ;
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index) ;
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index) ;
        } else if (type == byte.class || type == Byte.class) {
            // Cursor has no byte getter, so the int is narrowed: a stored 300 becomes 44.
            return (byte) cursor.getInt(index) ;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index) ;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index) ;
        } else if (type == boolean.class || type == Boolean.class) {
            String value = cursor.getString(index) ;
            // Only "1" or "true" in any letter case give true; "0", "yes" or "false" give false.
            return "1".equals(value) || "true".equalsIgnoreCase(value) ;
        } else if (type == char.class || type == Character.class) {
            String value = cursor.getString(index) ;
            // Empty text gives '\0', otherwise its first character: "abc" gives 'a'.
            return value.isEmpty() ? '\0' : value.charAt(0) ;
        }
        return cursor.getString(index) ;
    }
}
