/*
 * Records viewed and recent files in the TB_HISTORY table, converting rows to and from FileInfo
 * objects whose fields carry the table's columns. Rows written by insertRecent are marked RECENT =
 * 1. getRecent, getBySize, getByParentPathAndSizes and getLatestPerSize select only RECENT = 0
 * rows, while getLastViewed looks at every row. Each getInstance call opens its own DbHelper and
 * database, which close releases. Writes synchronize on the interned literal "lock", shared with
 * FavoriteDao. Every query method moves its cursor to the first row and passes it to readEntries,
 * which also remaps one storage value.
 */
package app.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.Arrays;

import app.prefs2.FileInfo;
import app.prefs2.StorageConstants;

public class HistoryDao {

	/**
	 * Used only by readEntries for its storage-access check.
	 */
	private Context context;
	private DbHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * The writable flag selects getWritableDatabase or getReadableDatabase.
	 */
	private HistoryDao(Context context, boolean writable) {
		synchronized ("lock") {
			this.context = context;
			dbHelper = new DbHelper(context);
			if (writable) {
				database = dbHelper.getWritableDatabase();
			} else {
				database = dbHelper.getReadableDatabase();
			}
		}
	}

	private void deleteByParentPathAndType(String path, int type) {
		synchronized ("lock") {
			// SQLite column names are case-insensitive, so fileType refers to the FILETYPE column.
			// The type is bound as its decimal text.
			String sql = "PARENTPATH = ? AND fileType = ?";
			String[] whereArgs = { path, String.valueOf(type) };
			database.delete("TB_HISTORY", sql, whereArgs);
		}
	}

	/*
	 * Static Factory
	 */
	public static HistoryDao getInstance(Context context, boolean writable) {
		// Not a singleton: every call builds a new instance with its own DbHelper, and each one
		// must be closed separately.
		return new HistoryDao(context, writable);
	}

	public void close() {
		dbHelper.close();
	}

	public void clear() {
		synchronized ("lock") {
			database.delete("TB_HISTORY", null, null);
		}
	}

	public void deleteEntry(FileInfo info) {
		// The entry is matched by its url field, stored as PARENTPATH, and its width field, stored
		// as FILETYPE. Every row sharing both values is removed, not just one.
		deleteByParentPathAndType(info.url, info.width);
	}

	public void deleteOld() {
		synchronized ("lock") {
			try {
				// Keeps only rows within 10000 sequence numbers of the highest one. With a highest
				// SEQ of 12500, rows below 2500 are deleted. An empty table gives a null maximum,
				// so no row matches.
				database.delete("TB_HISTORY",
						"SEQ < ((select max(b.SEQ) from TB_HISTORY b) - 10000)", null);
			} catch (SQLiteDatabaseLockedException e) {
				// A locked database is only logged, and the old rows stay until a later call
				// succeeds.
				e.printStackTrace();
			}
		}
	}

	public void deleteByPaths(ArrayList paths) {
		synchronized ("lock") {
			for (int i = 0; i < paths.size(); i++) {
				// Each element must be a String, because the cast throws ClassCastException for
				// any other type.
				String path = (String) paths.get(i);
				// Appending % turns each path into a prefix match, so /a/b also removes rows for
				// /a/b/c.txt and /a/bc.
				path = path + "%";
				database.delete("TB_HISTORY", "PATH like ?",
						new String[] { path });
			}
		}
	}

	public void deleteRecent() {
		synchronized ("lock") {
			try {
				// Removes exactly the rows that insertRecent marked with RECENT = 1.
				database.delete("TB_HISTORY", "RECENT = 1", null);
			} catch (SQLiteDatabaseLockedException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteBySize(long length) {
		synchronized ("lock") {
			String whereClause = "SIZE = ?";
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(length);
			database.delete("TB_HISTORY", whereClause, whereArgs);
		}
	}

	public void deleteBySizes(ArrayList sizes) {
		synchronized ("lock") {
			// ArrayList.toString gives "[100, 200]", and stripping the brackets leaves "100, 200",
			// so the clause becomes SIZE in (100, 200). The values are written into the SQL as
			// text rather than bound as arguments.
			String seqs = sizes.toString();
			seqs = seqs.substring(1, seqs.length() - 1);
			String whereClause = "SIZE in (" + seqs + ")";
			database.delete("TB_HISTORY", whereClause, null);
		}
	}

	public void deleteAfterTimestamp(String timestamp) {
		synchronized ("lock") {
			try {
				// TIMESTAMP holds milliseconds from System.currentTimeMillis, so the argument must
				// use the same unit to split rows at the intended moment.
				String sql = "TIMESTAMP > ?";
				String[] whereArgs = new String[1];
				whereArgs[0] = timestamp;
				database.delete("TB_HISTORY", sql, whereArgs);
			} catch (SQLiteDatabaseLockedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the latest non-recent history entries, newest first, up to the given count.
	 */
	public FileInfo[] getRecent(int nRecent) {
		boolean distinct = true;
		String selection = "RECENT = 0"; // whereClause
		String[] selectionArgs = null; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		String orderBy = "SEQ DESC"; // orderBy
		String limit = null;
		// For nRecent 20, the query returns at most the 20 non-recent rows with the highest SEQ.
		limit = String.valueOf(nRecent); // limit
		String table = "TB_HISTORY";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH",
				"CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY",
				"CHAPTER_NO", "CHAPTER_NM", "VIEWPAGE", "FULLPAGE", "INFOPAGE",
				"SPREAD", "PAGEOFFSET", "VIEWDAY", "VIEWURL",
				"REMARK", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readEntries(cursor);

	}

	public FileInfo[] getBySize(long size) {

		// size is concatenated into the clause and limit stays null, so every non-recent row with
		// that size is returned, newest first.
		String selection = "RECENT = 0 AND SIZE = " + size; // whereClause
		String[] selectionArgs = null; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		String orderBy = "SEQ DESC"; // orderBy
		String limit = null;
		String table = "TB_HISTORY";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH",
				"CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY",
				"CHAPTER_NO", "CHAPTER_NM", "VIEWPAGE", "FULLPAGE", "INFOPAGE",
				"SPREAD", "PAGEOFFSET", "VIEWDAY", "VIEWURL",
				"REMARK", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(true, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readEntries(cursor);

	}
	
	public FileInfo[] getByParentPathAndSizes(String path, long[] sizes) {

		// Arrays.toString on {10, 20} gives "[10, 20]", which is trimmed to "10, 20" for the IN
		// list. path is bound as the only argument.
		String sizeStr = Arrays.toString(sizes);
		sizeStr = sizeStr.substring(1, sizeStr.length() - 1);
		String selection = "RECENT = 0 AND PARENTPATH = ? AND SIZE IN (" + sizeStr + ")"; // whereClause
		String[] selectionArgs = {path}; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		String orderBy = "SEQ DESC"; // orderBy
		String table = "TB_HISTORY";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH",
				"CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY",
				"CHAPTER_NO", "CHAPTER_NM", "VIEWPAGE", "FULLPAGE", "INFOPAGE",
				"SPREAD", "PAGEOFFSET", "VIEWDAY", "VIEWURL",
				"REMARK", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(true, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, "1");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readEntries(cursor);

	}

	public FileInfo[] getLatestPerSize(int nRecent) {
		boolean distinct = true;
		// The subquery picks the highest SEQ for each SIZE across all rows, recent ones included,
		// and the outer filter then drops recent rows. If size 100 has SEQ 3 with RECENT 0 and SEQ
		// 7 with RECENT 1, nothing comes back for size 100, because only SEQ 7 is picked and it is
		// recent.
		String selection = "RECENT = 0 AND SEQ in (SELECT MAX(SEQ) FROM TB_HISTORY GROUP BY SIZE)"; // whereClause
		String[] selectionArgs = null; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		String orderBy = "SEQ DESC"; // orderBy
		String limit = null;
		limit = String.valueOf(nRecent); // limit
		String table = "TB_HISTORY";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH",
				"CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY",
				"CHAPTER_NO", "CHAPTER_NM", "VIEWPAGE", "FULLPAGE", "INFOPAGE",
				"SPREAD", "PAGEOFFSET", "VIEWDAY", "VIEWURL",
				"REMARK", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readEntries(cursor);

	}

	public FileInfo getLastViewed() {
		// With no RECENT filter, the newest row of either kind is returned. An empty table gives a
		// zero-length array from readEntries, so the method returns null.
		boolean distinct = true;
		String selection = null; // whereClause
		String[] selectionArgs = null; // selectionArgs
		String groupBy = null; // groupBy
		String having = null; // having
		String orderBy = "SEQ DESC"; // orderBy
		String limit = null;
		limit = String.valueOf(1); // limit
		String table = "TB_HISTORY";
		String[] columns = { "SEQ", "NAME", "PATH", "PARENTPATH",
				"CONTENTURI", "SIZE", "FILETYPE", "STORAGE", "HOSTKEY",
				"CHAPTER_NO", "CHAPTER_NM", "VIEWPAGE", "FULLPAGE", "INFOPAGE",
				"SPREAD", "PAGEOFFSET", "VIEWDAY", "VIEWURL",
				"REMARK", "TIMESTAMP" };
		Cursor cursor = null;
		cursor = database.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		FileInfo[] tmpInfos = readEntries(cursor);
		if (tmpInfos.length > 0) {
			return tmpInfos[0];
		}
		return null;

	}

	/**
	 * Converts every row from the cursor's current position into a FileInfo, then closes the
	 * cursor. The cursor must already be on its first row. The twenty columns are found by name,
	 * so callers must select all of them.
	 */
	public FileInfo[] readEntries(Cursor cursor) {
		int SEQ_INDEX = cursor.getColumnIndex("SEQ");
		int NAME_INDEX = cursor.getColumnIndex("NAME");
		int PATH_INDEX = cursor.getColumnIndex("PATH");
		int PARENTPATH_INDEX = cursor.getColumnIndex("PARENTPATH");
		int CONTENTURI_INDEX = cursor.getColumnIndex("CONTENTURI");
		int SIZE_INDEX = cursor.getColumnIndex("SIZE");
		int FILETYPE_INDEX = cursor.getColumnIndex("FILETYPE");
		int STORAGE_INDEX = cursor.getColumnIndex("STORAGE");
		int HOSTKEY_INDEX = cursor.getColumnIndex("HOSTKEY");
		int CHAPTER_NO_INDEX = cursor.getColumnIndex("CHAPTER_NO");
		int CHAPTER_NM_INDEX = cursor.getColumnIndex("CHAPTER_NM");
		int VIEWPAGE_INDEX = cursor.getColumnIndex("VIEWPAGE");
		int FULLPAGE_INDEX = cursor.getColumnIndex("FULLPAGE");
		int INFOPAGE_INDEX = cursor.getColumnIndex("INFOPAGE");
		int SPREAD_INDEX = cursor.getColumnIndex("SPREAD");
		int PAGEOFFSET_INDEX = cursor.getColumnIndex("PAGEOFFSET");
		int VIEWDAY_INDEX = cursor.getColumnIndex("VIEWDAY");
		int VIEWURL_INDEX = cursor.getColumnIndex("VIEWURL");
		int REMARK_INDEX = cursor.getColumnIndex("REMARK");
		int TIMESTAMP_INDEX = cursor.getColumnIndex("TIMESTAMP");
		int dataCnt = cursor.getCount();
		FileInfo retRecords[] = new FileInfo[dataCnt];
		for (int x = 0; x < dataCnt; x++) {
			int iTYPE = cursor.getInt(SEQ_INDEX);
			String sTITLE = cursor.getString(NAME_INDEX);
			String sAUTHOR = cursor.getString(PATH_INDEX);
			String sURL = cursor.getString(PARENTPATH_INDEX);
			String sTHUMBNAIL = cursor.getString(CONTENTURI_INDEX);
			long iSIZE = cursor.getLong(SIZE_INDEX);
			int iWIDTH = cursor.getInt(FILETYPE_INDEX);
			int iHEIGHT = cursor.getInt(STORAGE_INDEX);
			int iDURATION = cursor.getInt(HOSTKEY_INDEX);
			int iFRAMES = cursor.getInt(CHAPTER_NO_INDEX);
			String sCODEC = cursor.getString(CHAPTER_NM_INDEX);
			int iBITRATE = cursor.getInt(VIEWPAGE_INDEX);
			int iCHANNELS = cursor.getInt(FULLPAGE_INDEX);
			int iSAMPLERATE = cursor.getInt(INFOPAGE_INDEX);
			int iVOLUME = cursor.getInt(SPREAD_INDEX);
			float iRATIO = cursor.getFloat(PAGEOFFSET_INDEX);
			String sEXTRA1 = cursor.getString(VIEWDAY_INDEX);
			String sEXTRA2 = cursor.getString(VIEWURL_INDEX);
			String sEXTRA3 = cursor.getString(REMARK_INDEX);
			long iTIMESTAMP = cursor.getLong(TIMESTAMP_INDEX);
			
			FileInfo tmpRec = new FileInfo();
			// SEQ goes to type, NAME to title, PATH to author, PARENTPATH to url, CONTENTURI to
			// thumbnail, FILETYPE to width, STORAGE to height and HOSTKEY to duration. The
			// remaining columns follow the order in which insertHistory writes them.
			tmpRec.type = iTYPE;
			tmpRec.title = sTITLE;
			tmpRec.author = sAUTHOR;
			tmpRec.url = sURL;
			tmpRec.thumbnail = sTHUMBNAIL;
			tmpRec.size = iSIZE;
			tmpRec.width = iWIDTH;
			tmpRec.height = iHEIGHT;
			tmpRec.duration = iDURATION;
			tmpRec.frames = iFRAMES;
			tmpRec.codec = sCODEC;
			tmpRec.bitrate = iBITRATE;
			tmpRec.channels = iCHANNELS;
			tmpRec.sampleRate = iSAMPLERATE;
			tmpRec.volume = iVOLUME;
			tmpRec.ratio = iRATIO;
			tmpRec.extra1 = sEXTRA1;
			tmpRec.extra2 = sEXTRA2;
			tmpRec.extra3 = sEXTRA3;
			tmpRec.timestamp = iTIMESTAMP;
			retRecords[x] = tmpRec;
			if (cursor.moveToNext() == false) {
				break;
			}
		}
		// Entries stored with storage 4 whose path lies in the local storage directory are reported as storage 1.
		if (FileUtils.hasStorageAccess(context)) {
			// The remap changes only the returned objects, not the stored rows, and it covers all
			// dataCnt entries filled by the loop above.
			for (int i = 0; i < dataCnt; i++) {
				FileInfo info = retRecords[i];
				if (info.height == 4 && info.author.startsWith(StorageConstants.storageDir)) {
					info.height = 1;
				}
			}
		}
		cursor.close();
		return retRecords;
	}

	/**
	 * Writes every FileInfo field except type, which is read back from SEQ, and returns the new
	 * row ID or -1 on failure. RECENT is not written here. TIMESTAMP is always the current time in
	 * milliseconds.
	 */
	public long insertHistory(FileInfo fileInfo) {
		long retValue = 0;
		synchronized ("lock") {
			ContentValues values = new ContentValues();

			values.put("NAME", fileInfo.title);
			values.put("PATH", fileInfo.author);
			values.put("PARENTPATH", fileInfo.url);
			values.put("CONTENTURI", fileInfo.thumbnail);
			values.put("SIZE", fileInfo.size);
			values.put("FILETYPE", fileInfo.width);
			values.put("STORAGE", fileInfo.height);
			values.put("HOSTKEY", fileInfo.duration);
			values.put("CHAPTER_NO", fileInfo.frames);
			values.put("CHAPTER_NM", fileInfo.codec);
			values.put("VIEWPAGE", fileInfo.bitrate);
			values.put("FULLPAGE", fileInfo.channels);
			values.put("INFOPAGE", fileInfo.sampleRate);
			values.put("SPREAD", fileInfo.volume);
			values.put("PAGEOFFSET", fileInfo.ratio);
			values.put("VIEWDAY", fileInfo.extra1);
			values.put("VIEWURL", fileInfo.extra2);
			values.put("REMARK", fileInfo.extra3);
			values.put("TIMESTAMP", System.currentTimeMillis());

			retValue = database.insert("TB_HISTORY", null, values);
		}
		return retValue;
	}

	/**
	 * Uses the same column mapping as insertHistory but sets RECENT = 1. This hides the row from
	 * the four RECENT = 0 queries and makes it a target of deleteRecent.
	 */
	public long insertRecent(FileInfo attachesInfo) {
		long retValue = 0;
		synchronized ("lock") {
			ContentValues values = new ContentValues();

			values.put("NAME", attachesInfo.title);
			values.put("PATH", attachesInfo.author);
			values.put("PARENTPATH", attachesInfo.url);
			values.put("CONTENTURI", attachesInfo.thumbnail);
			values.put("SIZE", attachesInfo.size);
			values.put("FILETYPE", attachesInfo.width);
			values.put("STORAGE", attachesInfo.height);
			values.put("HOSTKEY", attachesInfo.duration);
			values.put("CHAPTER_NO", attachesInfo.frames);
			values.put("CHAPTER_NM", attachesInfo.codec);
			values.put("VIEWPAGE", attachesInfo.bitrate);
			values.put("FULLPAGE", attachesInfo.channels);
			values.put("INFOPAGE", attachesInfo.sampleRate);
			values.put("SPREAD", attachesInfo.volume);
			values.put("PAGEOFFSET", attachesInfo.ratio);
			values.put("VIEWDAY", attachesInfo.extra1);
			values.put("VIEWURL", attachesInfo.extra2);
			values.put("RECENT", 1);
			values.put("REMARK", attachesInfo.extra3);
			values.put("TIMESTAMP", System.currentTimeMillis());

			retValue = database.insert("TB_HISTORY", null, values);
		}
		return retValue;
	}
}
