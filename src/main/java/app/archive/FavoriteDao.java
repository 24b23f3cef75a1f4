/*
 * Stores and reads favorite entries in the TB_FAVORITE table, mapping each row to and from a
 * TransferInfo whose fields carry the table's columns. Each getInstance call builds a fresh
 * DbHelper and opens a readable or writable database, which the caller releases with close. The
 * constructor and the write methods synchronize on the string literal "lock". Because literals are
 * interned, they share one monitor with every other block in the program that locks on that
 * literal, including HistoryDao. getLatest runs the query and moves the cursor to its first row,
 * then hands it to readFavorites, which builds the result array and closes the cursor.
 */
package app.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.prefs2.TransferInfo;

public class FavoriteDao {

	/**
	 * Kept so close can release the database opened through it.
	 */
	private DbHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * The writable flag decides whether the connection comes from getWritableDatabase or
	 * getReadableDatabase.
	 */
	private FavoriteDao(Context context, boolean writable) {
		synchronized ("lock") {
			dbHelper = new DbHelper(context);
			if (writable) {
				database = dbHelper.getWritableDatabase();
			} else {
				database = dbHelper.getReadableDatabase();
			}
		}
	}

	/*
	 * Static Factory
	 */
	public synchronized static FavoriteDao getInstance(Context context,
			boolean writable) {
		// Not a singleton: every call creates a new instance and a new DbHelper, so each caller
		// must call close on its own instance.
		return new FavoriteDao(context, writable);
	}

	/**
	 * Returns true when at least one row's NAME equals the argument. The column list is only
	 * needed to run the query, because only the row count is read.
	 */
	public boolean hasFavorite(String path) {
		boolean resuJt = false;
		String whereStr = "NAME = ?";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY", "THUMBURL", "TIMESTAMP" };
		String[] selectionArgs = { path };
		Cursor cursor = null;
		cursor = database.query(false, "TB_FAVORITE", columns, whereStr,
				selectionArgs, null, null, null, null);

		int count = cursor.getCount();
		if (count > 0) {
			resuJt = true;
		}
		cursor.close();
		return resuJt;
	}

	public void close() {
		dbHelper.close();
	}

	public void clear() {
		synchronized ("lock") {
			// A null where clause deletes every row of the table.
			database.delete("TB_FAVORITE", null, null);
		}
	}

	public void removeBySeq(int seq) {
		synchronized ("lock") {
			// For seq 12 the clause becomes SEQ in (12), which removes only rows with that
			// sequence number.
			String whereClause = "SEQ in (" + seq + ")";
			database.delete("TB_FAVORITE", whereClause, null);
		}
	}

	/**
	 * Returns the latest favorites, newest first, up to the given count.
	 */
	public TransferInfo[] getLatest(int nRecent) {
		boolean distinct = false;
		String selection = null;
		String[] selectionArgs = null; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		// Sorting by SEQ descending and limiting to nRecent yields the newest rows; for nRecent 5
		// with three stored rows, three records come back.
		String orderBy = "SEQ DESC"; // orderBy
		String limit = null;
		limit = String.valueOf(nRecent); // limit
		String table = "TB_FAVORITE";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY", "THUMBURL", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		if (cursor != null) {
			// readFavorites reads from the current position without moving first, so the cursor
			// must already sit on the first row.
			cursor.moveToFirst();
		}
		return readFavorites(cursor);

	}

	/**
	 * Converts every row of a cursor already on its first row into a TransferInfo, then closes the
	 * cursor, so the caller must not use it afterwards. Columns are looked up by name, so the
	 * query must select all eleven columns read here.
	 */
	public TransferInfo[] readFavorites(Cursor cursor) {
		int SEQ_INDEX = cursor.getColumnIndex("SEQ");
		int NAME_INDEX = cursor.getColumnIndex("NAME");
		int PATH_INDEX = cursor.getColumnIndex("PATH");
		int PARENTPATH_INDEX = cursor.getColumnIndex("PARENTPATH");
		int CONTENTURI_INDEX = cursor.getColumnIndex("CONTENTURI");
		int SIZE_INDEX = cursor.getColumnIndex("SIZE");
		int FILETYPE_INDEX = cursor.getColumnIndex("FILETYPE");
		int STORAGE_INDEX = cursor.getColumnIndex("STORAGE");
		int HOSTKEY_INDEX = cursor.getColumnIndex("HOSTKEY");
		int THUMBURL_INDEX = cursor.getColumnIndex("THUMBURL");
		int TIMESTAMP_INDEX = cursor.getColumnIndex("TIMESTAMP");
		int dataCnt = cursor.getCount();
		// The array is sized from the row count, so an empty result gives a zero-length array
		// rather than null.
		TransferInfo retRecords[] = new TransferInfo[dataCnt];
		for (int x = 0; x < dataCnt; x++) {
			int iSEQ = cursor.getInt(SEQ_INDEX);
			String sNAME = cursor.getString(NAME_INDEX);
			String sPATH = cursor.getString(PATH_INDEX);
			String sPARENTPATH = cursor.getString(PARENTPATH_INDEX);
			String sCONTENTURI = cursor.getString(CONTENTURI_INDEX);
			long iSIZE = cursor.getLong(SIZE_INDEX);
			int iFILETYPE = cursor.getInt(FILETYPE_INDEX);
			int iSTORAGE = cursor.getInt(STORAGE_INDEX);
			int iHOSTKEY = cursor.getInt(HOSTKEY_INDEX);
			String sTHUMBURL = cursor.getString(THUMBURL_INDEX);
			long iTIMESTAMP = cursor.getLong(TIMESTAMP_INDEX);
			TransferInfo tmpRec = new TransferInfo();

			// SEQ goes to state, PARENTPATH to url, CONTENTURI to title, SIZE to length, FILETYPE
			// to progress, STORAGE to retries, HOSTKEY to priority and THUMBURL to mimeType.
			// addFavorite uses the same mapping in reverse.
			tmpRec.state = iSEQ;
			tmpRec.name = sNAME;
			tmpRec.path = sPATH;
			tmpRec.url = sPARENTPATH;
			tmpRec.title = sCONTENTURI;
			tmpRec.length = iSIZE;
			tmpRec.progress = iFILETYPE;
			tmpRec.retries = iSTORAGE;
			tmpRec.priority = iHOSTKEY;
			tmpRec.mimeType = sTHUMBURL;
			tmpRec.modified = iTIMESTAMP;
			retRecords[x] = tmpRec;
			// moveToNext returns false after the last row, which ends the loop on the same pass as
			// the count would.
			if (cursor.moveToNext() == false) {
				break;
			}
		}
		cursor.close();
		return retRecords;
	}

	/**
	 * Inserts one row built from the TransferInfo and returns the new row ID, or -1 if the insert
	 * fails. SEQ is not written here, and TIMESTAMP is always the current time in milliseconds
	 * rather than a value from the argument.
	 */
	public long addFavorite(TransferInfo transferInfo) {
		long retValue = 0;
		synchronized ("lock") {
			ContentValues values = new ContentValues();

			values.put("NAME", transferInfo.name);
			values.put("PATH", transferInfo.path);
			values.put("PARENTPATH", transferInfo.url);
			values.put("CONTENTURI", transferInfo.title);
			values.put("SIZE", transferInfo.length);
			values.put("FILETYPE", transferInfo.progress);
			values.put("STORAGE", transferInfo.retries);
			values.put("HOSTKEY", transferInfo.priority);
			values.put("THUMBURL", transferInfo.mimeType);
			values.put("TIMESTAMP", System.currentTimeMillis());

			retValue = database.insert("TB_FAVORITE", null, values);
		}
		return retValue;
	}

	public void updateName(int seq, String new_name) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("NAME", new_name);

			// seq is concatenated into the clause, so a value of 7 renames only the rows whose SEQ
			// is 7.
			String whereClause = "SEQ = " + seq;
			database.update("TB_FAVORITE", values, whereClause, null);
		}
	}
}
