/*
 * Stores and loads reading bookmarks in the TB_BOOKMARK table, turning each row into a FileInfo
 * and back. A caller gets an instance from open(), choosing a writable or readable database, runs
 * queries or writes, then calls close(). Every query method puts its cursor on the first row and
 * passes it to readBookmarks. readBookmarks builds the array, closes the cursor and, when
 * FileUtils.hasStorageAccess reports true, changes STORAGE 4 to 1 for paths under
 * StorageConstants.storageDir. Java interns string literals, so the constructor and writes here
 * lock the same "lock" object as HostConnectionDao, while queries run without it.
 */
package app.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.prefs2.FileInfo;
import app.prefs2.StorageConstants;

public class BookmarkDao {
	private Context context;
	private DbHelper dbHelper;
	/**
	 * Set once in the constructor from the write flag and shared by every query and write of this
	 * instance.
	 */
	private SQLiteDatabase database;

	/**
	 * Each instance builds its own DbHelper, so two open() calls hold two separate helpers.
	 */
	private BookmarkDao(Context context, boolean write) {
		synchronized ("lock") {
			this.context = context;
			this.dbHelper = new DbHelper(context);
			if (write) {
				this.database = this.dbHelper.getWritableDatabase();
			} else {
				this.database = this.dbHelper.getReadableDatabase();
			}
		}
	}

	public static BookmarkDao open(Context context, boolean write) {
		return new BookmarkDao(context, write);
	}

	/**
	 * Only the helper is closed here; the database field is not cleared.
	 */
	public void close() {
		this.dbHelper.close();
	}

	/**
	 * The null where clause matches every row, so the table is emptied.
	 */
	public void deleteAll() {
		synchronized ("lock") {
			this.database.delete("TB_BOOKMARK", null, null);
		}
	}

	public void deleteBookmark(int seq) {
		synchronized ("lock") {
			// seq is the SEQ key, which readBookmarks stores in FileInfo.type.
			String where = "SEQ = " + seq;
			this.database.delete("TB_BOOKMARK", where, null);
		}
	}

	public void deleteBookmarks(long[] keys) {
		synchronized ("lock") {
			String[] seqs = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				seqs[i] = String.valueOf(keys[i]);
			}
			// Each key becomes a string, and FileUtils.quoteJoin joins them into the IN list
			// matched against SEQ, so keys {3, 8} delete both of those rows in one statement.
			String where = "SEQ in (" + FileUtils.quoteJoin(seqs) + ")";
			this.database.delete("TB_BOOKMARK", where, null);
		}
	}

	public FileInfo[] getBookmarksByTypeAndSize(int type, long size) {
		// Returns distinct rows that match both FILETYPE and SIZE, sorted by INFOPAGE and then
		// SEQ, both ascending.
		String where = "FILETYPE = " + type + " AND SIZE = " + size;
		Cursor cursor = this.database.query(true, "TB_BOOKMARK", new String[] {
				"SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "SIZE",
				"FILETYPE", "STORAGE", "HOSTKEY", "CHAPTER_NO", "CHAPTER_NM",
				"VIEWPAGE", "FULLPAGE", "INFOPAGE", "SPREAD", "PAGEOFFSET",
				"VIEWDAY", "VIEWURL", "REMARK", "TIMESTAMP" }, where, null,
				null, null, "INFOPAGE, SEQ ASC", null);
		// readBookmarks reads from the current row, so the cursor must be on the first row before
		// the call.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readBookmarks(cursor);
	}

	public FileInfo[] getBookmarksByTypeAndParentPath(int type,
			String parentPath) {
		// Only parentPath is bound as an argument; type is an int and goes straight into the
		// clause.
		String where = "FILETYPE = " + type + " AND PARENTPATH = ?";
		String[] args = new String[] { parentPath };
		Cursor cursor = this.database.query(true, "TB_BOOKMARK", new String[] {
				"SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "SIZE",
				"FILETYPE", "STORAGE", "HOSTKEY", "CHAPTER_NO", "CHAPTER_NM",
				"VIEWPAGE", "FULLPAGE", "INFOPAGE", "SPREAD", "PAGEOFFSET",
				"VIEWDAY", "VIEWURL", "REMARK", "TIMESTAMP" }, where, args,
				null, null, "SEQ ASC", null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readBookmarks(cursor);
	}

	public FileInfo[] getBookmarksByType(int type) {
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT");
		rawQuery.append(" SEQ, NAME, PATH, PARENTPATH, CONTENTURI, SIZE, FILETYPE, STORAGE, HOSTKEY, CHAPTER_NO, CHAPTER_NM, VIEWPAGE, FULLPAGE, INFOPAGE, SPREAD, PAGEOFFSET, VIEWDAY, VIEWURL, REMARK, TIMESTAMP");
		rawQuery.append(" ");
		rawQuery.append(" FROM TB_BOOKMARK A WHERE FILETYPE = ?");
		rawQuery.append(" ORDER BY");
		rawQuery.append(" ");
		// Bookmarks that share a PARENTPATH come out next to each other, then by NAME, SEQ and
		// SIZE.
		rawQuery.append(" PARENTPATH, NAME, SEQ, SIZE");
		String[] args = new String[] { String.valueOf(type) };
		Cursor cursor = this.database.rawQuery(rawQuery.toString(), args);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readBookmarks(cursor);
	}

	public FileInfo[] getLatestBookmarksByType(int type) {
		StringBuilder rawQuery = new StringBuilder();
		rawQuery.append("SELECT");
		rawQuery.append(" SEQ, NAME, PATH, PARENTPATH, CONTENTURI, SIZE, FILETYPE, STORAGE, HOSTKEY, CHAPTER_NO, CHAPTER_NM, VIEWPAGE, FULLPAGE, INFOPAGE, SPREAD, PAGEOFFSET, VIEWDAY, VIEWURL, REMARK, TIMESTAMP");
		// MAX_SEQ is the highest SEQ among the rows that share this row's NAME and SIZE.
		rawQuery.append(" ,(SELECT MAX(B.SEQ) FROM TB_BOOKMARK B WHERE B.NAME = A.NAME AND B.SIZE = A.SIZE GROUP BY B.NAME, B.SIZE) AS MAX_SEQ");
		rawQuery.append(" FROM TB_BOOKMARK A WHERE FILETYPE = ?");
		rawQuery.append(" ORDER BY");
		// Rank 1 goes to the NAME and SIZE group that holds the newest SEQ in the table, and rank
		// 2 to all others. Example: rows SEQ 3 (a, 10), 5 (b, 20) and 7 (a, 10) give MAX_SEQ 7, 5
		// and 7 against a table maximum of 7, so both a rows come first, then b. The maximum
		// covers all types. If the newest row has another FILETYPE, every row gets rank 2.
		rawQuery.append(" (CASE MAX_SEQ WHEN (SELECT MAX(C.SEQ) FROM TB_BOOKMARK C) THEN 1 ELSE 2 END),");
		rawQuery.append(" NAME, SIZE, INFOPAGE");
		String[] args = new String[] { String.valueOf(type) };
		Cursor cursor = this.database.rawQuery(rawQuery.toString(), args);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return readBookmarks(cursor);
	}

	/**
	 * The cursor must already be on its first row. This method takes over the cursor and closes it
	 * before it returns.
	 */
	public FileInfo[] readBookmarks(Cursor cursor) {
		int col0 = cursor.getColumnIndex("SEQ");
		int col1 = cursor.getColumnIndex("NAME");
		int col2 = cursor.getColumnIndex("PATH");
		int col3 = cursor.getColumnIndex("PARENTPATH");
		int col4 = cursor.getColumnIndex("CONTENTURI");
		int col5 = cursor.getColumnIndex("SIZE");
		int col6 = cursor.getColumnIndex("FILETYPE");
		int col7 = cursor.getColumnIndex("STORAGE");
		int col8 = cursor.getColumnIndex("HOSTKEY");
		int col9 = cursor.getColumnIndex("CHAPTER_NO");
		int col10 = cursor.getColumnIndex("CHAPTER_NM");
		int col11 = cursor.getColumnIndex("VIEWPAGE");
		int col12 = cursor.getColumnIndex("FULLPAGE");
		int col13 = cursor.getColumnIndex("INFOPAGE");
		int col14 = cursor.getColumnIndex("SPREAD");
		int col15 = cursor.getColumnIndex("PAGEOFFSET");
		int col16 = cursor.getColumnIndex("VIEWDAY");
		int col17 = cursor.getColumnIndex("VIEWURL");
		int col18 = cursor.getColumnIndex("REMARK");
		int col19 = cursor.getColumnIndex("TIMESTAMP");

		// With zero rows the array is empty and no value is read. Each pass reads the current row
		// and then moves on. The break stops the loop early if fewer rows remain than getCount
		// reported.
		int records = cursor.getCount();
		FileInfo[] bookmarks = new FileInfo[records];
		for (int i = 0; i < records; i++) {
			int col0val = cursor.getInt(col0);
			String col1val = cursor.getString(col1);
			String col2val = cursor.getString(col2);
			String col3val = cursor.getString(col3);
			String col4val = cursor.getString(col4);
			long col5val = cursor.getLong(col5);
			int col6val = cursor.getInt(col6);
			int col7val = cursor.getInt(col7);
			int col8val = cursor.getInt(col8);
			int col9val = cursor.getInt(col9);
			String col10val = cursor.getString(col10);
			int col11val = cursor.getInt(col11);
			int col12val = cursor.getInt(col12);
			int col13val = cursor.getInt(col13);
			int col14val = cursor.getInt(col14);
			float col15val = cursor.getFloat(col15);
			String col16val = cursor.getString(col16);
			String col17val = cursor.getString(col17);
			String col18val = cursor.getString(col18);
			long col19val = cursor.getLong(col19);

			// Columns map to FileInfo fields by position, for example SEQ to type, PATH to author
			// and STORAGE to height. insertBookmark uses the same mapping, so both must change
			// together.
			FileInfo bookmark = new FileInfo();
			bookmark.type = col0val;
			bookmark.title = col1val;
			bookmark.author = col2val;
			bookmark.url = col3val;
			bookmark.thumbnail = col4val;
			bookmark.size = col5val;
			bookmark.width = col6val;
			bookmark.height = col7val;
			bookmark.duration = col8val;
			bookmark.frames = col9val;
			bookmark.codec = col10val;
			bookmark.bitrate = col11val;
			bookmark.channels = col12val;
			bookmark.sampleRate = col13val;
			bookmark.volume = col14val;
			bookmark.ratio = col15val;
			bookmark.extra1 = col16val;
			bookmark.extra2 = col17val;
			bookmark.extra3 = col18val;
			bookmark.timestamp = col19val;
			bookmarks[i] = bookmark;
			if (!cursor.moveToNext()) {
				break;
			}
		}

		// Storage Access가 허용되었으면 진행
		if (FileUtils.hasStorageAccess(context)) {
			// Only the returned objects change, and the stored STORAGE stays 4. Example: height 4
			// with an author path under StorageConstants.storageDir becomes 1, while height 4
			// anywhere else is left as it is.
			for (int i = 0; i < records; i++) {
				FileInfo bookmark = bookmarks[i];
				if (bookmark.height == 4
						&& bookmark.author
								.startsWith(StorageConstants.storageDir)) {
					bookmark.height = 1;
				}
			}
		}

		// The cursor is closed here, so callers must not use it afterwards.
		cursor.close();
		return bookmarks;
	}

	/**
	 * Returns the new row ID from SQLiteDatabase.insert, or -1 on failure. SEQ is not written, and
	 * TIMESTAMP gets the current time, not bookmark.timestamp.
	 */
	public long insertBookmark(FileInfo bookmark) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("NAME", bookmark.title);
			values.put("PATH", bookmark.author);
			values.put("PARENTPATH", bookmark.url);
			values.put("CONTENTURI", bookmark.thumbnail);
			values.put("SIZE", bookmark.size);
			values.put("FILETYPE", bookmark.width);
			values.put("STORAGE", bookmark.height);
			values.put("HOSTKEY", bookmark.duration);
			values.put("CHAPTER_NO", bookmark.frames);
			values.put("CHAPTER_NM", bookmark.codec);
			values.put("VIEWPAGE", bookmark.bitrate);
			values.put("FULLPAGE", bookmark.channels);
			values.put("INFOPAGE", bookmark.sampleRate);
			values.put("SPREAD", bookmark.volume);
			values.put("PAGEOFFSET", bookmark.ratio);
			values.put("VIEWDAY", bookmark.extra1);
			values.put("VIEWURL", bookmark.extra2);
			values.put("REMARK", bookmark.extra3);
			values.put("TIMESTAMP", System.currentTimeMillis());
			return this.database.insert("TB_BOOKMARK", null, values);
		}
	}

	public void updateBookmarkRemark(FileInfo bookmark) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("REMARK", bookmark.extra3);
			// Only REMARK changes. The row is found by bookmark.type, which holds SEQ after
			// readBookmarks.
			String where = "SEQ = " + bookmark.type;
			this.database.update("TB_BOOKMARK", values, where, null);
		}
	}
}
