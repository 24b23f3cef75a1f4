/*
 * Checks DbHelper's schema under Robolectric. A fresh database must reach version 11 with the
 * listed columns. The two upgrade tests first let DbHelper create the current database, rewrite
 * tables into an older layout with raw SQL, stamp an older version and close it; reopening through
 * DbHelper then runs the upgrade, and the test checks the version, that old rows survive and what
 * the new columns hold.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    @Test
    public void freshDatabaseHasTheVersion11Schema() {
        try (DbHelper helper = new DbHelper(context)) {
            // Asking for a writable database creates it on first use and sets its version.
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals(11, db.getVersion());
            // containsAll only checks that these columns exist; others may be there too.
            assertTrue(columns(db, "TB_HISTORY").containsAll(java.util.Arrays.asList("RECENT", "PUBLICIMG", "SPREAD", "CONTENTURI")));
            assertTrue(columns(db, "TB_BOOKMARK").contains("REMARK"));
            assertTrue(columns(db, "TB_HOSTCONN").containsAll(java.util.Arrays.asList("STORAGE", "SINGLE", "THUMB", "SHORTCUT")));
            assertTrue(columns(db, "TB_FAVORITE").contains("THUMBURL"));
        }
    }

    @Test
    public void version10HostTableUpgradesKeepingItsRows() {
        // A version-10 database: the current tables, but TB_HOSTCONN in its old form.
        try (DbHelper helper = new DbHelper(context)) {
            // The helper is closed before the file is opened directly, so the raw connection is
            // the only one open.
            helper.getWritableDatabase();
        }
        // Flag 0 is OPEN_READWRITE; the path must be the file DbHelper opens, or its upgrade would
        // never see the old tables.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("DB_DATA.db").getPath(), null, 0);
        db.execSQL("DROP TABLE TB_HOSTCONN");
        // This layout lacks STORAGE, SINGLE, THUMB, SHORTCUT and ASYNCYN; the row's data sits in
        // PROTOCOL and the TEMP columns.
        db.execSQL("CREATE TABLE TB_HOSTCONN (SEQ INTEGER PRIMARY KEY AUTOINCREMENT, PROTOCOL INTEGER NOT NULL,"
                + " HOSTNM TEXT NOT NULL, HOSTIP TEXT NOT NULL, HOSTPORT INTEGER, MODE INTEGER, USERID TEXT,"
                + " PASSWD TEXT, ENCODING INTEGER, REMARK TEXT, TEMP1 INTEGER, TEMP2 INTEGER, TEMP3 INTEGER,"
                + " TEMP4 TEXT, TEMP5 TEXT, TEMP6 TEXT, TIMESTAMP FLOAT NOT NULL)");
        // The expected values below follow this row: STORAGE 2 as PROTOCOL, ASYNCYN 1 as TEMP1 and
        // SHORTCUT '/share' as TEMP4, while SINGLE reads 0, which getInt also returns for NULL.
        db.execSQL("INSERT INTO TB_HOSTCONN (SEQ, PROTOCOL, HOSTNM, HOSTIP, HOSTPORT, TEMP1, TEMP4, TIMESTAMP)"
                + " VALUES (7, 2, 'nas', '127.0.0.1', 445, 1, '/share', 1)");
        // A row in an untouched table shows the upgrade leaves other tables' data in place.
        db.execSQL("INSERT INTO TB_FAVORITE (NAME, PATH, PARENTPATH, SIZE, FILETYPE, STORAGE, HOSTKEY, TIMESTAMP)"
                + " VALUES ('fav', '/a/fav', '/a', 0, 0, 1, -1, 1)");
        // Below DbHelper's version 11, so the next open calls its upgrade from 10.
        db.setVersion(10);
        db.close();

        try (DbHelper helper = new DbHelper(context)) {
            SQLiteDatabase upgraded = helper.getWritableDatabase();
            assertEquals(11, upgraded.getVersion());
            try (Cursor c = upgraded.rawQuery("SELECT SEQ, STORAGE, HOSTNM, ASYNCYN, SHORTCUT, SINGLE FROM TB_HOSTCONN", null)) {
                assertTrue(c.moveToFirst());
                assertEquals(7, c.getInt(0));
                assertEquals(2, c.getInt(1));
                assertEquals("nas", c.getString(2));
                assertEquals(1, c.getInt(3));
                assertEquals("/share", c.getString(4));
                assertEquals(0, c.getInt(5));
            }
            try (Cursor c = upgraded.rawQuery("SELECT NAME FROM TB_FAVORITE", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("fav", c.getString(0));
            }
        }
    }

    @Test
    public void version9DatabaseUpgradesKeepingHistoryAndHosts() {
        // A version-9 database: TB_HISTORY without RECENT and PUBLICIMG, TB_HOSTCONN in its old form.
        try (DbHelper helper = new DbHelper(context)) {
            helper.getWritableDatabase();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("DB_DATA.db").getPath(), null, 0);
        // Rebuilt without RECENT and PUBLICIMG, so the upgrade must add them to a table that
        // already has rows.
        db.execSQL("DROP TABLE TB_HISTORY");
        db.execSQL("CREATE TABLE TB_HISTORY (SEQ INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, PATH TEXT NOT NULL,"
                + " PARENTPATH TEXT NOT NULL, CONTENTURI TEXT, SIZE FLOAT NOT NULL, FILETYPE INTEGER NOT NULL,"
                + " STORAGE INTEGER NOT NULL, HOSTKEY INTEGER NOT NULL, CHAPTER_NO INTEGER, CHAPTER_NM TEXT,"
                + " VIEWPAGE INTEGER, FULLPAGE INTEGER, INFOPAGE INTEGER, SPREAD INTEGER, PAGEOFFSET FLOAT,"
                + " VIEWDAY TEXT, VIEWURL TEXT, REMARK TEXT, TIMESTAMP FLOAT NOT NULL)");
        db.execSQL("DROP TABLE TB_HOSTCONN");
        db.execSQL("CREATE TABLE TB_HOSTCONN (SEQ INTEGER PRIMARY KEY AUTOINCREMENT, PROTOCOL INTEGER NOT NULL,"
                + " HOSTNM TEXT NOT NULL, HOSTIP TEXT NOT NULL, HOSTPORT INTEGER, MODE INTEGER, USERID TEXT,"
                + " PASSWD TEXT, ENCODING INTEGER, REMARK TEXT, TEMP1 INTEGER, TEMP2 INTEGER, TEMP3 INTEGER,"
                + " TEMP4 TEXT, TEMP5 TEXT, TEMP6 TEXT, TIMESTAMP FLOAT NOT NULL)");
        db.execSQL("INSERT INTO TB_HISTORY (NAME, PATH, PARENTPATH, SIZE, FILETYPE, STORAGE, HOSTKEY, VIEWPAGE, TIMESTAMP)"
                + " VALUES ('book.cbz', '/a/book.cbz', '/a', 100, 1, 1, -1, 12, 1)");
        db.execSQL("INSERT INTO TB_HOSTCONN (SEQ, PROTOCOL, HOSTNM, HOSTIP, HOSTPORT, TIMESTAMP)"
                + " VALUES (3, 2, 'nas', '127.0.0.1', 445, 1)");
        // From version 9 the upgrade must bring both TB_HISTORY and TB_HOSTCONN to the version-11
        // form.
        db.setVersion(9);
        db.close();

        try (DbHelper helper = new DbHelper(context)) {
            SQLiteDatabase upgraded = helper.getWritableDatabase();
            assertEquals(11, upgraded.getVersion());
            try (Cursor c = upgraded.rawQuery("SELECT NAME, VIEWPAGE, RECENT FROM TB_HISTORY", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("book.cbz", c.getString(0));
                assertEquals(12, c.getInt(1));
                // RECENT reads 0 for the old row; a NULL would also read 0 through getInt.
                assertEquals(0, c.getInt(2));
            }
            try (Cursor c = upgraded.rawQuery("SELECT SEQ, STORAGE, HOSTNM FROM TB_HOSTCONN", null)) {
                assertTrue(c.moveToFirst());
                assertEquals(3, c.getInt(0));
                // STORAGE again carries the old PROTOCOL value 2.
                assertEquals(2, c.getInt(1));
                assertEquals("nas", c.getString(2));
            }
        }
    }
}
