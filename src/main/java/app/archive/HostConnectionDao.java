/*
 * Keeps saved host connection settings in TB_HOSTCONN, turning each row into an Options object and
 * back. open() picks a writable or readable database. Writes lock the interned "lock" literal, the
 * same object BookmarkDao uses, while counts and queries do not. getHost and getAllHosts pass a
 * cursor on its first row to readHosts, which builds the array, closes the cursor and adjusts
 * hosts whose STORAGE is 4 and whose HOSTIP is under StorageConstants.storageDir. Callers finish
 * with close(), or use addHostAndClose for a single insert.
 */
package app.archive;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import app.prefs2.Options;
import app.prefs2.StorageConstants;

public class HostConnectionDao {
	private Context context;
	private DbHelper dbHelper;
	private SQLiteDatabase database;

	private HostConnectionDao(Context context, boolean write) {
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

	public static HostConnectionDao open(Context context, boolean write) {
		return new HostConnectionDao(context, write);
	}

	/**
	 * Inserts and then closes the helper, so this instance is done after the call.
	 */
	public void addHostAndClose(Activity activity, Options host) {
		insertHost(host);
		close();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Counts rows with STORAGE 4 and the given HOSTIP. It reads the stored values, not the
	 * adjusted ones readHosts returns. The long count is narrowed to int.
	 */
	public int countByHostIp(String hostip) {
		return (int) DatabaseUtils.queryNumEntries(database,
				"TB_HOSTCONN", "STORAGE=? AND HOSTIP=?",
				new String[] { String.valueOf(4), hostip });
	}

	public void deleteAll() {
		synchronized ("lock") {
			this.database.delete("TB_HOSTCONN", null, null);
		}
	}

	public void deleteHost(Options host) {
		synchronized ("lock") {
			// host.sortOrder carries SEQ, as readHosts fills it in.
			String where = "SEQ = " + host.sortOrder;
			this.database.delete("TB_HOSTCONN", where, null);
		}
	}

	public void deleteHosts(Options[] hosts) {
		synchronized ("lock") {
			String[] seqs = new String[hosts.length];
			for (int i = 0; i < hosts.length; i++) {
				// Each host adds its sortOrder, so one statement removes every listed host by SEQ.
				seqs[i] = String.valueOf(hosts[i].sortOrder);
			}
			String where = "SEQ in (" + FileUtils.quoteJoin(seqs) + ")";
			this.database.delete("TB_HOSTCONN", where, null);
		}
	}

	public Options getHost(int seq) {
		// Returns null when no row has this SEQ. On a match readHosts closes the cursor; when
		// nothing matches, it is closed here.
		String where = "SEQ = '" + seq + "'";
		Cursor cursor = this.database.query(false, "TB_HOSTCONN", new String[] {
				"SEQ", "STORAGE", "HOSTNM", "HOSTIP", "HOSTPORT", "MODE",
				"USERID", "PASSWD", "ENCODING", "ASYNCYN", "SINGLE",
				"THUMB", "SHORTCUT", "REMARK", "TIMESTAMP" }, where, null,
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor.getCount() > 0) {
			Options[] accounts = readHosts(cursor);
			return accounts[0];
		} else {
			cursor.close();
			return null;
		}
	}

	public Options[] getAllHosts() {
		// Returns distinct rows, newest SEQ first, with at most 1000 rows because of the limit
		// argument.
		Cursor cursor = this.database.query(true, "TB_HOSTCONN", new String[] {
				"SEQ", "STORAGE", "HOSTNM", "HOSTIP", "HOSTPORT", "MODE",
				"USERID", "PASSWD", "ENCODING", "ASYNCYN", "SINGLE",
				"THUMB", "SHORTCUT", "REMARK", "TIMESTAMP" }, null, null, null,
				null, "SEQ DESC", "1000");
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return readHosts(cursor);
	}

	/**
	 * The cursor must already be on its first row. This method takes over the cursor and closes it
	 * before it returns.
	 */
	public Options[] readHosts(Cursor cursor) {
		int col0 = cursor.getColumnIndex("SEQ");
		int col1 = cursor.getColumnIndex("STORAGE");
		int col2 = cursor.getColumnIndex("HOSTNM");
		int col3 = cursor.getColumnIndex("HOSTIP");
		int col4 = cursor.getColumnIndex("HOSTPORT");
		int col5 = cursor.getColumnIndex("MODE");
		int col6 = cursor.getColumnIndex("USERID");
		int col7 = cursor.getColumnIndex("PASSWD");
		int col8 = cursor.getColumnIndex("ENCODING");
		int col9 = cursor.getColumnIndex("ASYNCYN");
		int col10 = cursor.getColumnIndex("SINGLE");
		int col11 = cursor.getColumnIndex("THUMB");
		int col12 = cursor.getColumnIndex("SHORTCUT");
		int col13 = cursor.getColumnIndex("REMARK");
		int col14 = cursor.getColumnIndex("TIMESTAMP");

		int records = cursor.getCount();
		Options[] hosts = new Options[records];
		for (int i = 0; i < records; i++) {
			int col0val = cursor.getInt(col0);
			int col1val = cursor.getInt(col1);
			String col2val = cursor.getString(col2);
			String col3val = cursor.getString(col3);
			int col4val = cursor.getInt(col4);
			int col5val = cursor.getInt(col5);
			String col6val = cursor.getString(col6);
			String col7val = cursor.getString(col7);
			int col8val = cursor.getInt(col8);
			int col9val = cursor.getInt(col9);
			int col10val = cursor.getInt(col10);
			int col11val = cursor.getInt(col11);
			String col12val = cursor.getString(col12);
			String col13val = cursor.getString(col13);
			long col14val = cursor.getLong(col14);

			// Columns map to Options fields by position, for example SEQ to sortOrder, STORAGE to
			// pageIndex and HOSTIP to tag. insertHost and updateHost use the same mapping. flags
			// is always set to 0 because no column holds it.
			Options host = new Options();
			host.sortOrder = col0val;
			host.pageIndex = col1val;
			host.label = col2val;
			host.tag = col3val;
			host.mode = col4val;
			host.version = col5val;
			host.lastError = col6val;
			host.sourceId = col7val;
			host.rows = col8val;
			host.columns = col9val;
			host.offset = col10val;
			host.limit = col11val;
			host.filter = col12val;
			host.prefix = col13val;
			host.cacheTime = col14val;
			host.flags = 0;
			hosts[i] = host;
			if (!cursor.moveToNext()) {
				break;
			}
		}

		// Storage Access가 허용되었으면
		boolean scoped = FileUtils.hasStorageAccess(context);
		// Example: a host with pageIndex 4 and a tag under StorageConstants.storageDir gets
		// pageIndex 1 when FileUtils.hasStorageAccess returned true; otherwise lastError becomes
		// "scoped". Only the returned objects change, but passing one to updateHost as n writes
		// these values to the table.
		for (int i = 0; i < records; i++) {
			Options host = hosts[i];
			if (host.pageIndex == 4
					&& host.tag.startsWith(StorageConstants.storageDir)) {
				if (scoped) {
					host.pageIndex = 1;
				} else {
					host.lastError = "scoped";
				}
			}
		}

		cursor.close();
		return hosts;
	}

	/**
	 * SEQ is not written, and TIMESTAMP gets the current time. Returns the row ID from insert, or
	 * -1 on failure.
	 */
	public long insertHost(Options host) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("STORAGE", host.pageIndex);
			values.put("HOSTNM", host.label);
			values.put("HOSTIP", host.tag);
			values.put("HOSTPORT", host.mode);
			values.put("MODE", host.version);
			values.put("USERID", host.lastError);
			values.put("PASSWD", host.sourceId);
			values.put("ENCODING", host.rows);
			values.put("ASYNCYN", host.columns);
			values.put("SINGLE", host.offset);
			values.put("THUMB", host.limit);
			values.put("SHORTCUT", host.filter);
			values.put("REMARK", host.prefix);
			values.put("TIMESTAMP", System.currentTimeMillis());
			return this.database.insert("TB_HOSTCONN", null, values);
		}
	}

	/**
	 * o only gives the SEQ of the row to change, through sortOrder. Every other column comes from
	 * n, and TIMESTAMP keeps its stored value.
	 */
	public void updateHost(Options o, Options n) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("STORAGE", n.pageIndex);
			values.put("HOSTNM", n.label);
			values.put("HOSTIP", n.tag);
			values.put("HOSTPORT", n.mode);
			values.put("MODE", n.version);
			values.put("USERID", n.lastError);
			values.put("PASSWD", n.sourceId);
			values.put("ENCODING", n.rows);
			values.put("ASYNCYN", n.columns);
			values.put("SINGLE", n.offset);
			values.put("THUMB", n.limit);
			values.put("SHORTCUT", n.filter);
			values.put("REMARK", n.prefix);
			String where = "SEQ = " + o.sortOrder;
			this.database.update("TB_HOSTCONN", values, where, null);
		}
	}

	/**
	 * Sets only ASYNCYN, to seconds, in the row whose SEQ equals sequence.
	 */
	public void updateAsync(int sequence, int seconds) {
		synchronized ("lock") {
			ContentValues values = new ContentValues();
			values.put("ASYNCYN", seconds);
			String where = "SEQ = " + sequence;
			this.database.update("TB_HOSTCONN", values, where, null);
		}
	}
}
