/*
 * Keeps one book's reading position (chapter, page counters, offset, viewday and timestamp) and
 * moves it between two preference stores named after the book id. With isSize false the
 * constructor reads only the platform shared preferences, and only if their file exists. With
 * isSize true it compares the cloud-sync XML file with the platform prefs file and reads whichever
 * the time rule picks. If nothing is read, loaded stays false and the fields keep Java defaults.
 * serialize joins the fields with '#', and writePrefs parses such a string into an XmlStore for
 * that book.
 */
package app.archive;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.XmlStore;
import app.reader.PathUtils;

import java.io.File;
import java.util.Arrays;

public class PageIndexer {
	public int chapterNo;
	public int viewPage;
	public int fullPage;
	public int infoPage;
	public int spread;
	
	public long bookId;
	public long timestamp;
	public float pageOffset;
	public String viewday;
	public String chapterName;

	boolean fromNewStore;
	boolean loaded;
	final Context context;

	public PageIndexer(Context context, boolean isSize, long bookId) {
		this.context = context;
		this.bookId = bookId;
		if (!isSize) {
			if (PathUtils.getPrefsFile(context, bookId).exists()) {
				SharedPreferences pref = context.getSharedPreferences(String.valueOf(bookId),
						Context.MODE_PRIVATE);
				readPrefs(pref);
				loaded = true;
				fromNewStore = false;
				return;
			}
		} else {
			File newer = new File(
					PathUtils.getCloudSyncPath(context) + String.valueOf(bookId) + ".xml");
			File older = PathUtils.getPrefsFile(context, bookId);
			if (newer.exists() || older.exists()) {
				// The sync file must be more than three seconds newer to win. For example, sync
				// file at 10000 ms and prefs at 8000 gives fromms 7000, which is not above 8000,
				// so the platform prefs are read. A missing sync file reports lastModified 0, so
				// fromms is negative and the platform prefs are used.
				long fromms = newer.lastModified() - 3000L;
				long toms = older.lastModified();
				if (fromms > 0 && fromms > toms) {
					SharedPreferences pref = new XmlStore(context, String.valueOf(bookId));
					readPrefs(pref);
					loaded = true;
					fromNewStore = true;
					return;
				} else {
					SharedPreferences pref = context.getSharedPreferences(String.valueOf(bookId),
							Context.MODE_PRIVATE);
					readPrefs(pref);
					loaded = true;
					fromNewStore = false;
					return;
				}
			}
		}
	}

	/**
	 * Missing keys fall back to -1 or null, except timestamp, which falls back to the current
	 * time.
	 */
	private void readPrefs(SharedPreferences pref) {
		chapterNo = pref.getInt("chapter_no", -1);
		chapterName = pref.getString("chapter_nm", null);
		viewPage = pref.getInt("viewpage", -1);
		fullPage = pref.getInt("fullpage", -1);
		infoPage = pref.getInt("info_page", -1);
		spread = pref.getInt("spread", -1);
		pageOffset = pref.getFloat("pageoffset", -1f);
		viewday = pref.getString("viewday", null);
		timestamp = pref.getLong("timestamp", System.currentTimeMillis());
	}

	public static SharedPreferences writePrefs(Context context, String patchString) {
		// Expects ten '#'-separated fields in serialize() order. Too few fields or bad numbers
		// throw. A null name or viewday travels as the text "null". The fields after the name
		// are counted from the end, so a name holding '#' keeps it.
		String[] patch = patchString.split("#");
		// end counts the surplus pieces that '#' characters inside the name add. For
		// "7#2#a#b#5#6#1#0#0.5#x#99" split gives eleven pieces, so end is 1 and patch[2] and
		// patch[3] join back into "a#b". The trailing '#' from serialize adds nothing, because
		// split drops trailing empty strings.
		final int end = patch.length - 10;
		final long bookId = Long.parseLong(patch[0]);
		final int chapterNo = Integer.parseInt(patch[1]); 
		final String chapterNm = String.join("#", Arrays.copyOfRange(patch, 2, 3 + end));
		final int viewPage = Integer.parseInt(patch[3 + end]);
		final int fullPage = Integer.parseInt(patch[4 + end]);
		final int infoPage = Integer.parseInt(patch[5 + end]);
		final int spread = Integer.parseInt(patch[6 + end]);
		final float pageOffset = Float.parseFloat(patch[7 + end]);
		final String viewday = patch[8 + end];
		final long timestamp = Long.parseLong(patch[9 + end]);
		
		SharedPreferences pref = new XmlStore(context, String.valueOf(bookId));
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("chapter_no", chapterNo);
		editor.putString("chapter_nm", chapterNm);
		editor.putInt("viewpage", viewPage);
		editor.putInt("fullpage", fullPage);
		editor.putInt("info_page", infoPage);
		editor.putInt("spread", spread);
		editor.putFloat("pageoffset", pageOffset);
		editor.putString("viewday", viewday);
		editor.putLong("timestamp", timestamp);
		editor.commit();
		// Stamping the file with the stored timestamp lets the constructor's age comparison see
		// when the position was recorded, not when this write happened.
		XmlStore.getFileFor(context, String.valueOf(bookId)).setLastModified(timestamp);
		return pref;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isFromNewStore() {
		return fromNewStore;
	}

	public String serialize() {
		return bookId + "#" + chapterNo + "#" + chapterName + "#" + viewPage
				+ "#" + fullPage + "#" + infoPage + "#" + spread + "#"
				+ pageOffset + "#" + viewday + "#" + timestamp + "#";
	}
}
