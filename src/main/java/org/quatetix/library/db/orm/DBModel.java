package org.quatetix.library.db.orm;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.quatetix.library.db.DbClassInfo;
import org.quatetix.library.db.DbFieldInfo;
import org.quatetix.library.db.SqliteHelper;

/** DB 实体类/部分参数 */
public class DBModel {
    /** 表名 */
    public String tableName ;
    /** 需要返回的列名 */
    public String[] columns ;
    /** 查询条件语句 */
    public String whereClause ;
    /** 查询条件语句参数数组,与{@link whereClause}中的?对应 */
    public String[] whereArgs ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public boolean distinct ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String selection ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String[] selectionArgs ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String groupBy ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String having ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String orderBy ;
    /** 参考{@link SQLiteDatabase#query(boolean, String, String[], String, String[], String, String, String, String) } */
    public String limit ;
    /** 插入数据时需要忽略的列 */
    public String[] ingoreColums ;

    /** 实体类成员变量 */
    private Object contentValueEntity ;
    /**
     * Set only by the Class constructor; getTableName prefers it over the entity's class when
     * resolving the annotation.
     */
    private Class<?> tableNameClass ;

    /**
     * @param tableName
     *        the <code>table name</code> would be use
     */
    public DBModel(String tableName) {
        // Each constructor rejects null, so at least one of tableName, tableNameClass or
        // contentValueEntity is always non-null.
        if (tableName == null) {
            throw new IllegalArgumentException("Param: tableName could not be none") ;
        }
        this.tableName = tableName ;
    }

    /**
     * @param tableNameClass
     *        the <code>class</code> should be annotation DbClassInfo
     */
    public DBModel(Class<?> tableNameClass) {
        if (tableNameClass == null) {
            throw new IllegalArgumentException("Param: tableNameClass could not be none") ;
        }
        this.tableNameClass = tableNameClass ;
    }

    /**
     * @param contentValueEntity
     *        the entity between Table and Entity
     */
    public DBModel(Object contentValueEntity) {
        if (contentValueEntity == null) {
            throw new IllegalArgumentException("Param: contentValueEntity could not be none") ;
        }
        this.contentValueEntity = contentValueEntity ;
    }

    /**
     * @return <code>table name set in annotation &#064;DbClassInfo</code>
     */
    public String getTableName() {
        // Resolves once and caches: after the first call the annotation is not read again.
        if (tableName == null) {
            // Lookup order is tableNameClass, then the entity's class, then this model's own
            // class, so a subclass of DBModel may carry the annotation itself.
            Class<?> tableclazz = tableNameClass != null ? tableNameClass
                    : contentValueEntity != null ? contentValueEntity.getClass() : this.getClass() ;
            DbClassInfo classInfo = tableclazz.getAnnotation(DbClassInfo.class) ;
            if (classInfo == null) {
                throw new IllegalArgumentException("Class：" + tableclazz.getSimpleName() + " not found TABLENAME，"
                                                           + " please set [DbClassInfo] annotation 。") ;
            } else {
                tableName = classInfo.tableName() ;
            }
        }
        return tableName ;
    }

    /**
     * @return the content values
     */
    public ContentValues toContentValues() {
        // Only meaningful for models built from an entity; with the other constructors
        // contentValueEntity is null.
        return object2ContentValues(contentValueEntity, ingoreColums) ;
    }

    /**
     * @param object
     *        the entity
     * @return <code>ContentValues</code>
     */
    public static ContentValues object2ContentValues(Object object, String[] ingoreColums) {
        ContentValues values = new ContentValues() ;
        try {
            // Only fields declared on the entity's own class are read; inherited fields are
            // skipped.
            Field[] fileds = object.getClass().getDeclaredFields() ;
            fields:
            for (Field field : fileds) {
                // Non-public fields are opened so field.get below does not throw
                // IllegalAccessException.
                if (Modifier.isPublic(field.getModifiers()) == false) {
                    field.setAccessible(true) ;
                }
                DbFieldInfo fieldInfo = field.getAnnotation(DbFieldInfo.class) ;
                if (fieldInfo != null) {
                    boolean go = SqliteHelper.isBasicType(field.getType()) ;
                    if (go) {
                        Object value = field.get(object) ;
                        // Null values are never written, so those columns keep their database
                        // default.
                        if (value == null) {
                            continue ;
                        }
                        // check need to ignore or not
                        if (ingoreColums != null) {
                            for (String str : ingoreColums) {
                                if (fieldInfo.columnName().equals(str)) {
                                    // Skips straight to the next field of the outer loop, not just
                                    // the next ignored name.
                                    continue fields ;
                                }
                            }
                        }

                        // Every value is stored as its toString form, so numeric columns receive
                        // text and rely on SQLite type affinity.
                        values.put(fieldInfo.columnName(), field.get(object).toString()) ;
                    }
                }
            }

        } catch (Exception e) {
            // Any reflection failure is only printed; the values collected so far are returned,
            // possibly partial or empty.
            e.printStackTrace() ;

        }
        return values ;
    }
}
