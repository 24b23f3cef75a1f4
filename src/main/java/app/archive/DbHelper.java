/*
 * Owns an SQLite schema of four tables: TB_HISTORY, TB_BOOKMARK, TB_HOSTCONN and TB_FAVORITE.
 * onCreate builds the current schema, and onUpgrade brings older files forward one version at a
 * time through private step methods. When a step throws, it calls dropAllTables, which drops every
 * table and runs onCreate, and the rebuilt flag then stops the remaining steps. Existing rows
 * therefore survive an upgrade only when every step from the stored version upward succeeds.
 */
package app.archive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper implements AutoCloseable {
    public DbHelper(Context context) {
        // Version 11 is the schema onCreate builds; onUpgrade applies one step per version, so
        // raising this number needs a matching step there.
        super(context, "DB_DATA.db", null, 11);
    }
    // Set when a step falls back to dropAllTables, which already builds the current schema.
    private boolean rebuilt;
    /**
     * IF EXISTS lets the drops work on any partial state, including one where a failed step left a
     * table missing. Setting rebuilt makes onUpgrade skip its later steps, which would otherwise
     * try to add columns that onCreate has already made.
     */
    private void dropAllTables(SQLiteDatabase database) {
        rebuilt = true;
        database.execSQL("DROP TABLE IF EXISTS " + "TB_HISTORY");
        database.execSQL("DROP TABLE IF EXISTS " + "TB_BOOKMARK");
        database.execSQL("DROP TABLE IF EXISTS " + "TB_HOSTCONN");
        database.execSQL("DROP TABLE IF EXISTS " + "TB_FAVORITE");

        onCreate(database);
    }
    /**
     * Step to version 11. TB_HOSTCONN is rebuilt by rename, create, copy and drop, because its
     * column set changes. Columns map by position between the INSERT list and the SELECT list:
     * PROTOCOL becomes STORAGE, TEMP1 becomes ASYNCYN, TEMP4 becomes SHORTCUT, and the new SINGLE
     * and THUMB columns start at 0.
     */
    private void migrateHostConnTable(SQLiteDatabase database) {
        String sql = "";
        String oldTableName = "TB_HOSTCONN" + "_OLD";

        // This column list must match TB_HOSTCONN in onCreate, so that an upgraded database and a
        // freshly created one end up with the same table.
        sql  = "CREATE TABLE " + "TB_HOSTCONN" + " (";
        sql += "SEQ          INTEGER PRIMARY KEY AUTOINCREMENT,\n";
        sql += "STORAGE      INTEGER NOT NULL,\n";
        sql += "HOSTNM       TEXT    NOT NULL,\n";
        sql += "HOSTIP       TEXT    NOT NULL,\n";
        sql += "HOSTPORT     INTEGER    ,\n";
        sql += "MODE         INTEGER    ,\n";
        sql += "USERID       TEXT       ,\n";
        sql += "PASSWD       TEXT       ,\n";
        sql += "ENCODING     INTEGER    ,\n";
        sql += "ASYNCYN      INTEGER    ,\n";
        sql += "SINGLE       INTEGER    ,\n";
        sql += "THUMB        INTEGER    ,\n";
        sql += "SHORTCUT     TEXT       ,\n";
        sql += "REMARK       TEXT       ,\n";
        sql += "TEMP2        INTEGER    ,\n";
        sql += "TEMP3        INTEGER    ,\n";
        sql += "TEMP5        TEXT       ,\n";
        sql += "TEMP6        TEXT       ,\n";
        sql += "TIMESTAMP    FLOAT   NOT NULL\n";
        sql += ")";

        database.beginTransaction();

        try {
            // Renaming first frees the name for the new table while keeping the old rows readable
            // for the copy below.
            database.execSQL("ALTER TABLE " + "TB_HOSTCONN" + " RENAME TO " + oldTableName + ";");
            database.execSQL(sql);
            sql  = "INSERT INTO " + "TB_HOSTCONN";
            sql += " (SEQ, STORAGE, HOSTNM, HOSTIP, HOSTPORT, MODE, USERID, PASSWD, ENCODING, SINGLE, THUMB, REMARK, ASYNCYN, TEMP2, TEMP3, SHORTCUT, TEMP5, TEMP6, TIMESTAMP)";
            sql += " SELECT SEQ, PROTOCOL, HOSTNM, HOSTIP, HOSTPORT, MODE, USERID, PASSWD, ENCODING, 0, 0, REMARK, TEMP1, TEMP2, TEMP3, TEMP4, TEMP5, TEMP6, TIMESTAMP";
            sql += " FROM " + oldTableName + ";";

            database.execSQL(sql);
            database.execSQL("DROP TABLE IF EXISTS " + oldTableName + ";");
            // Reached only when the rename, create, copy and drop all succeed; otherwise
            // endTransaction does not commit them.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        } finally {
            database.endTransaction();
        }
    }
    /**
     * Step to version 6. The new column is nullable with no default, so existing rows read
     * PAGEOFFSET as null.
     */
    private void addPageOffsetColumn(SQLiteDatabase database) {
        try {
            String sql = "ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN PAGEOFFSET FLOAT";
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        }
    }
    /**
     * Step to version 7. TB_BOOKMARK is created here without CONTENTURI and SPREAD. The version 8
     * and 9 steps add those columns, and they would fail on duplicate columns if this layout
     * already had them.
     */
    private void addChapterAndBookmarkColumns(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN CHAPTER_NM TEXT");
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN REMARK TEXT");

            StringBuilder createSql = new StringBuilder();
            createSql.append("CREATE TABLE " + "TB_BOOKMARK" + " (");
            createSql.append("SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, ");
            createSql.append("NAME          TEXT    NOT NULL, ");
            createSql.append("PATH          TEXT    NOT NULL, ");
            createSql.append("PARENTPATH    TEXT    NOT NULL, ");
            createSql.append("SIZE          FLOAT   NOT NULL, ");
            createSql.append("FILETYPE      INTEGER NOT NULL, ");
            createSql.append("STORAGE       INTEGER NOT NULL, ");
            createSql.append("HOSTKEY       INTEGER NOT NULL, ");
            createSql.append("CHAPTER_NO    INTEGER , ");
            createSql.append("CHAPTER_NM    TEXT    , ");
            createSql.append("VIEWPAGE      INTEGER , ");
            createSql.append("FULLPAGE      INTEGER , ");
            createSql.append("INFOPAGE      INTEGER , ");
            createSql.append("PAGEOFFSET    FLOAT   , ");
            createSql.append("VIEWDAY       TEXT    , ");
            createSql.append("VIEWURL       TEXT    , ");
            createSql.append("REMARK        TEXT    , ");
            createSql.append("TIMESTAMP     FLOAT   NOT NULL  ");
            createSql.append(");");

            database.execSQL(createSql.toString());

        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        }
    }
    /**
     * Step to version 8. No step creates TB_FAVORITE, so it must already exist from the stored
     * schema; if it does not, the ALTER throws and everything is rebuilt.
     */
    private void addContentUriColumns(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN CONTENTURI TEXT");
            database.execSQL("ALTER TABLE " + "TB_BOOKMARK" + " ADD COLUMN CONTENTURI TEXT");
            database.execSQL("ALTER TABLE " + "TB_FAVORITE" + " ADD COLUMN CONTENTURI TEXT");

        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        }
    }
    /**
     * Step to version 9, for TB_HISTORY and TB_BOOKMARK only; TB_FAVORITE has no SPREAD column in
     * any schema here.
     */
    private void addSpreadColumns(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN SPREAD INTEGER");
            database.execSQL("ALTER TABLE " + "TB_BOOKMARK" + " ADD COLUMN SPREAD INTEGER");

        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        }
    }
    /**
     * Step to version 10. DEFAULT 0 gives existing rows 0 in both new columns instead of null,
     * which matches onCreate.
     */
    private void addRecentAndPublicImgColumns(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN RECENT INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE " + "TB_HISTORY" + " ADD COLUMN PUBLICIMG INTEGER DEFAULT 0");

        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(database);
        }
    }
    /**
     * Only forwards to SQLiteOpenHelper.close. Together with AutoCloseable, this lets a DbHelper
     * be used in try-with-resources.
     */
    @Override
    public void close() {
        super.close();
    }
    /**
     * A fresh install gets the current schema here and never runs onUpgrade. A column added here
     * needs a matching upgrade step, and the reverse, or the two paths produce different tables.
     * NOT NULL columns must be supplied on every insert.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder sqlcode = new StringBuilder();
        sqlcode.append("CREATE TABLE " + "TB_HISTORY" + " (");
        sqlcode.append("SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlcode.append("NAME          TEXT    NOT NULL, ");
        sqlcode.append("PATH          TEXT    NOT NULL, ");	// 실제경로 or URL
        sqlcode.append("PARENTPATH    TEXT    NOT NULL, ");	// 상위경로
        sqlcode.append("CONTENTURI    TEXT    , ");	// contentUri
        sqlcode.append("SIZE          FLOAT   NOT NULL, ");
        sqlcode.append("FILETYPE      INTEGER NOT NULL, ");
        sqlcode.append("STORAGE       INTEGER NOT NULL, ");
        sqlcode.append("HOSTKEY       INTEGER NOT NULL, ");
        sqlcode.append("CHAPTER_NO    INTEGER , ");
        sqlcode.append("CHAPTER_NM    TEXT    , ");
        sqlcode.append("VIEWPAGE      INTEGER , ");
        sqlcode.append("FULLPAGE      INTEGER , ");
        sqlcode.append("INFOPAGE      INTEGER , ");
        sqlcode.append("SPREAD        INTEGER , ");
        sqlcode.append("PAGEOFFSET    FLOAT   , ");
        sqlcode.append("VIEWDAY       TEXT    , ");
        sqlcode.append("VIEWURL       TEXT    , ");
        sqlcode.append("RECENT        INTEGER DEFAULT 0, ");
        sqlcode.append("PUBLICIMG     INTEGER DEFAULT 0, ");
        sqlcode.append("REMARK        TEXT    , ");
        sqlcode.append("TIMESTAMP     FLOAT   NOT NULL  ");
        sqlcode.append(");");
        sqLiteDatabase.execSQL(sqlcode.toString());

        // Same layout as TB_HISTORY except for RECENT and PUBLICIMG, which only TB_HISTORY
        // carries.
        sqlcode = new StringBuilder();
        sqlcode.append("CREATE TABLE " + "TB_BOOKMARK" + " (");
        sqlcode.append("SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlcode.append("NAME          TEXT    NOT NULL, ");
        sqlcode.append("PATH          TEXT    NOT NULL, ");
        sqlcode.append("PARENTPATH    TEXT    NOT NULL, ");
        sqlcode.append("CONTENTURI    TEXT    , ");	// contentUri
        sqlcode.append("SIZE          FLOAT   NOT NULL, ");
        sqlcode.append("FILETYPE      INTEGER NOT NULL, ");
        sqlcode.append("STORAGE       INTEGER NOT NULL, ");
        sqlcode.append("HOSTKEY       INTEGER NOT NULL, ");
        sqlcode.append("CHAPTER_NO    INTEGER , ");
        sqlcode.append("CHAPTER_NM    TEXT    , ");
        sqlcode.append("VIEWPAGE      INTEGER , ");
        sqlcode.append("FULLPAGE      INTEGER , ");
        sqlcode.append("INFOPAGE      INTEGER , ");
        sqlcode.append("SPREAD        INTEGER , ");
        sqlcode.append("PAGEOFFSET    FLOAT   , ");
        sqlcode.append("VIEWDAY       TEXT    , ");
        sqlcode.append("VIEWURL       TEXT    , ");
        sqlcode.append("REMARK        TEXT    , ");
        sqlcode.append("TIMESTAMP     FLOAT   NOT NULL  ");
        sqlcode.append(");");
        sqLiteDatabase.execSQL(sqlcode.toString());

        // TEMP1 and TEMP4 are absent because migrateHostConnTable moves their data into ASYNCYN
        // and SHORTCUT.
        sqlcode = new StringBuilder();
        sqlcode.append("CREATE TABLE " + "TB_HOSTCONN" + " (\n");
        sqlcode.append("SEQ          INTEGER PRIMARY KEY AUTOINCREMENT,\n");
        sqlcode.append("STORAGE      INTEGER NOT NULL,\n");
        sqlcode.append("HOSTNM       TEXT    NOT NULL,\n");
        sqlcode.append("HOSTIP       TEXT    NOT NULL,\n");
        sqlcode.append("HOSTPORT     INTEGER    ,\n");	// Port
        sqlcode.append("MODE         INTEGER    ,\n");
        sqlcode.append("USERID       TEXT       ,\n");
        sqlcode.append("PASSWD       TEXT       ,\n");	// pw
        sqlcode.append("ENCODING     INTEGER    ,\n");	// Encoding
        sqlcode.append("ASYNCYN      INTEGER    ,\n");	// ASYNC
        sqlcode.append("SINGLE       INTEGER    ,\n");	// single
        sqlcode.append("THUMB        INTEGER    ,\n");	// thumbnail
        sqlcode.append("SHORTCUT     TEXT       ,\n");	// shortcut
        sqlcode.append("REMARK       TEXT       ,\n");	// Remark
        sqlcode.append("TEMP2        INTEGER    ,\n");
        sqlcode.append("TEMP3        INTEGER    ,\n");
        sqlcode.append("TEMP5        TEXT       ,\n");
        sqlcode.append("TEMP6        TEXT       ,\n");
        sqlcode.append("TIMESTAMP    FLOAT   NOT NULL\n");
        sqlcode.append(");");
        sqLiteDatabase.execSQL(sqlcode.toString());

        // Unlike the other file tables, this one has THUMBURL and SORTNO and no page columns.
        sqlcode = new StringBuilder();
        sqlcode.append("CREATE TABLE " + "TB_FAVORITE" + " (");
        sqlcode.append("SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlcode.append("NAME          TEXT    NOT NULL, ");
        sqlcode.append("PATH          TEXT    NOT NULL, ");
        sqlcode.append("PARENTPATH    TEXT    NOT NULL, ");
        sqlcode.append("CONTENTURI    TEXT    , ");	// contentUri
        sqlcode.append("SIZE          FLOAT   NOT NULL, ");
        sqlcode.append("FILETYPE      INTEGER NOT NULL, ");
        sqlcode.append("STORAGE       INTEGER NOT NULL, ");
        sqlcode.append("HOSTKEY       INTEGER NOT NULL, ");
        sqlcode.append("THUMBURL      TEXT    , ");
        sqlcode.append("SORTNO        INTEGER , ");
        sqlcode.append("TIMESTAMP     FLOAT   NOT NULL  ");
        sqlcode.append(");");
        sqLiteDatabase.execSQL(sqlcode.toString());
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Steps run in order from oldVersion up to newVersion. Versions older than 5, or targets
        // beyond 11, have no step path and lose all data. A step that fails rebuilds the tables,
        // so no later step runs.
        if (oldVersion < 5 || newVersion > 11) {
            dropAllTables(sqLiteDatabase);
            return;
        }
        // Each condition runs its step when the step's target version lies in (oldVersion,
        // newVersion]. Example: oldVersion 8 and newVersion 11 run the SPREAD, RECENT/PUBLICIMG
        // and TB_HOSTCONN steps, in that order.
        if (oldVersion <= 5 && newVersion >= 6) {
            addPageOffsetColumn(sqLiteDatabase);
        }
        if (!rebuilt && oldVersion <= 6 && newVersion >= 7) {
            addChapterAndBookmarkColumns(sqLiteDatabase);
        }
        if (!rebuilt && oldVersion <= 7 && newVersion >= 8) {
            addContentUriColumns(sqLiteDatabase);
        }
        if (!rebuilt && oldVersion <= 8 && newVersion >= 9) {
            addSpreadColumns(sqLiteDatabase);
        }
        if (!rebuilt && oldVersion <= 9 && newVersion >= 10) {
            addRecentAndPublicImgColumns(sqLiteDatabase);
        }
        if (!rebuilt && oldVersion <= 10 && newVersion >= 11) {
            migrateHostConnTable(sqLiteDatabase);
        }
    }
}
