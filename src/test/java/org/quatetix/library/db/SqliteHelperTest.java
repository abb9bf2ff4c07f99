/*
 * Exercises SqliteHelper against an in-memory SQLite database that is rebuilt for each test, with
 * the annotated User class mapped onto a four-column user table. Each test writes rows through the
 * helper's insert, update, replace, delete and bulk methods. It then reads them back through query
 * and queryList, or counts them with a raw COUNT(*) that does not go through the helper. Reads and
 * deletes use a DBModel built from a class. Writes use one built from an instance, and both carry
 * a selection or where clause with positional string arguments.
 */
package org.quatetix.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatetix.library.db.orm.DBModel;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {

    /**
     * Columns are bound by the annotations' column names, and the id column is marked as the
     * primary key; notStored carries no DbFieldInfo.
     */
    @DbClassInfo(tableName = "user")
    public static class User {
        @DbFieldInfo(columnName = "id", isPrimaryKey = true)
        public int id;
        @DbFieldInfo(columnName = "name")
        public String name;
        @DbFieldInfo(columnName = "score")
        public Double score;
        @DbFieldInfo(columnName = "active")
        public boolean active;
        public String notStored;

        public User() {
        }

        /**
         * Leaves active at its Java default of false, so a User built this way has active false
         * unless the caller sets it.
         */
        User(int id, String name, double score) {
            this.id = id;
            this.name = name;
            this.score = score;
        }
    }

    public static class Unannotated {
    }

    private SQLiteDatabase database;
    private SqliteHelper orm;

    @Before
    public void setUp() {
        // Passing null to create opens an in-memory database, so every test starts with an empty
        // table and nothing outlives tearDown. The name default of 'none' and the active default
        // of 1 are what ignoredColumnsAreNotWritten and the active checks compare against.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, name TEXT DEFAULT 'none', score REAL, active INTEGER DEFAULT 1)");
        orm = new SqliteHelper(database);
    }

    @After
    public void tearDown() {
        database.close();
    }

    /**
     * Builds a read model that picks one row by primary key; the id goes in as a string because
     * selectionArgs is a String array.
     */
    private DBModel byId(int id) {
        DBModel model = new DBModel(User.class);
        model.selection = "id = ?";
        model.selectionArgs = new String[] { String.valueOf(id) };
        return model;
    }

    @Test
    public void insertThenQueryListAndQuery() {
        User bob = new User(2, "bob", 2.5);
        bob.active = true;
        orm.insert(new DBModel(new User(1, "ann", 1.5)));
        orm.insert(new DBModel(bob));

        // "score > ?" with "1" matches both rows (1.5 and 2.5), and ordering by id fixes index 0
        // as ann and index 1 as bob.
        DBModel all = new DBModel(User.class);
        all.selection = "score > ?";
        all.selectionArgs = new String[] { "1" };
        all.orderBy = "id";
        List<User> users = orm.queryList(all, User.class);
        assertEquals(2, users.size());
        assertEquals("ann", users.get(0).name);
        assertEquals(2.5, users.get(1).score, 0);
        // Ann's active was never set, so a false boolean is expected to be written as 0 rather
        // than leaving the column default 1.
        assertFalse(users.get(0).active);
        assertTrue(users.get(1).active);

        assertEquals("bob", orm.query(byId(2), User.class).name);
        // There is no row with id 3, so query is expected to return null instead of throwing.
        assertNull(orm.query(byId(3), User.class));
    }

    @Test
    public void updateReplaceAndDelete() {
        orm.insert(new DBModel(new User(1, "ann", 1)));

        DBModel update = new DBModel(new User(1, "anna", 3));
        update.whereClause = "id = ?";
        update.whereArgs = new String[] { "1" };
        // update is expected to return the number of rows changed: exactly one row matches id = 1.
        assertEquals(1, orm.update(update));
        assertEquals("anna", orm.query(byId(1), User.class).name);

        // Replacing on an existing primary key overwrites that row rather than adding one, which
        // is why the raw count stays at 1.
        orm.replace(new DBModel(new User(1, "annie", 4)));
        assertEquals(1, count());
        assertEquals("annie", orm.query(byId(1), User.class).name);

        DBModel delete = new DBModel(User.class);
        delete.whereClause = "name = ?";
        delete.whereArgs = new String[] { "annie" };
        // delete returns the rows removed, so deleting by the new name "annie" both counts 1 and
        // empties the table.
        assertEquals(1, orm.delete(delete));
        assertEquals(0, count());
    }

    @Test
    public void bulkFormsCountTheirRows() {
        // bulkInsert is expected to return the number of rows written, 3 for three models.
        assertEquals(3, orm.bulkInsert(Arrays.asList(new DBModel(new User(1, "a", 1)),
                new DBModel(new User(2, "b", 2)), new DBModel(new User(3, "c", 3)))));

        // missing matches no row because there is no id 7, and byName matches the row named c, so
        // bulkUpdate sums 0 + 1 = 1; that row's name becomes z.
        DBModel missing = new DBModel(new User(7, "y", 9));
        missing.whereClause = "id = ?";
        missing.whereArgs = new String[] { "7" };
        DBModel byName = new DBModel(new User(3, "z", 9));
        byName.whereClause = "name = ?";
        byName.whereArgs = new String[] { "c" };
        assertEquals(1, orm.bulkUpdate(Arrays.asList(missing, byName)));
        // id 1 already exists and id 4 is new, and each replace counts once, giving 2; the table
        // then holds ids 1, 2, 3 and 4, hence a count of 4.
        assertEquals(2, orm.bulkReplace(Arrays.asList(new DBModel(new User(1, "r", 1)),
                new DBModel(new User(4, "s", 1)))));
        assertEquals(4, count());
    }

    @Test
    public void ignoredColumnsAreNotWritten() {
        DBModel model = new DBModel(new User(5, "hidden", 1));
        // Listing name in ingoreColums keeps it out of the insert, so the row gets the column
        // default 'none' instead of "hidden".
        model.ingoreColums = new String[] { "name" };
        orm.insert(model);
        assertEquals("none", orm.query(byId(5), User.class).name);
    }

    @Test
    public void aClassWithoutDbClassInfoIsRefused() {
        try {
            // Unannotated has no DbClassInfo, and the helper is expected to refuse it with
            // IllegalArgumentException before any query result is used.
            orm.queryList(new DBModel(Unannotated.class), Unannotated.class);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Counts rows with plain SQL, independent of the helper; the cursor is closed in finally even
     * if moving or reading fails.
     */
    private int count() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM user", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
