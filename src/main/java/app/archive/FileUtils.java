/*
 * Static helpers behind a file browser and reader that works over five backends, chosen by an
 * index type code: 1 for java.io.File paths, 4 for Storage Access Framework documents, 2 and 5 for
 * SMB through the SMB1 and SMB2 CIFS contexts, and 3 for a shared FTP client. The paste flow first
 * counts name clashes with countSelectedItemsTimed. Then runPasteOperation moves each checked list
 * row through processSelectedItems into the per-backend folder and item movers, which recurse
 * depth first and remove source folders left empty. Network work runs on fresh threads and reports
 * back through a Handler, usually with message 1 for found and 0 for missing or done. Other
 * helpers delete trees and the preference files kept per book under its file size, drop MediaStore
 * rows, test names by suffix, read an archive's first byte to tell its container, and convert
 * window, bitmap and unit values.
 */
package app.archive;

import org.apache.commons.net.ftp.FTPFile;
import net.socket.FtpClient;
import jcifs.CIFSContext;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;


import app.sort.FtpDirFilter;
import app.sort.FolderMediaFilter;
import app.sort.SmbDirFilter;
import app.sort.MediaScanner;
import app.sort.FileComparator;
import app.sort.ItemComparator;
import app.sort.FileItemComparator;
import app.sort.DocumentComparator;
import app.sort.EntryComparator;
import app.sort.ImageFileFilter;
import app.sort.OlderThanFilter;

import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.prefs.CachedXmlStore;

import app.prefs2.FileObject;
import app.prefs2.FileEntry;
import app.prefs2.ItemChooser;
import app.prefs2.FileStatus;
import app.prefs2.SafFileOps;
import app.prefs2.PageSize;
import app.prefs2.Options;

import app.reader.AppContextHolder;
import app.reader.PageCache;
import app.reader.PathUtils;
import app.reader.AppContext;

import app.image.ImageSizeReader;
import app.dialog.FileCopyDialog;
import com.veltazo.comicscreen.databinding.ActivityImgBinding;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.documentfile.provider.DocumentFile;
import androidx.window.layout.WindowMetricsCalculator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class FileUtils {

	/**
	 * compressedSuffixes, zipSuffixes and archiveSuffixes hold the same seven lower-case entries,
	 * so isComicArchive, isArchiveFile, isCompressedFile and isCompressedName answer alike for any
	 * name. A change meant for only one of these tests must be made in that test's own array.
	 */
	private static final String[] compressedSuffixes = {
	    ".zip", ".rar", ".7z", ".cbz", ".cbr", ".cb7", ".pdf" };

	/**
	 * Image names recognised by isImageFile, and so by getFileTypeCode. .tif and .tiff are here
	 * but not in mediaSuffixes, so stripMediaExtension leaves "Scan.tiff" whole while isImageFile
	 * still accepts it.
	 */
	private static final String[] imageSuffixes = {
	    ".jpg", ".png", ".gif", ".jpeg", ".bmp",
	    ".tif", ".tiff", ".webp", ".avif" };

	/**
	 * Suffixes that stripMediaExtension removes, tried in this order. Every entry must stay lower
	 * case, because only the file name is lower-cased before the comparison.
	 */
	private static final String[] mediaSuffixes = {
		".jpg", ".png", ".gif", ".jpeg", ".bmp", ".webp", ".avif",
		".zip", ".rar", ".7z", ".cbz", ".cbr", ".cb7", ".pdf" };

	/**
	 * Read only by isComicArchive.
	 */
	private static final String[] zipSuffixes =
	    { ".zip", ".rar", ".7z", ".cbz", ".cbr", ".cb7", ".pdf" };
	/**
	 * Read only by isArchiveFile, which getFileTypeCode and the find*Index methods call.
	 */
	private static final String[] archiveSuffixes =
	    { ".zip", ".rar", ".7z", ".cbz", ".cbr", ".cb7", ".pdf" };

	/**
	 * Relative luminance runs from 0 for black to 1 for white, and below 0.3 counts as dark. Mid
	 * grey 0x808080 has about 0.22, so it is dark; a colour between 0.3 and 0.7 is neither dark
	 * nor light.
	 */
	public static final boolean isDarkColor(int color) {
	    return ColorUtils.calculateLuminance(color) < 0.3;
	}
	
	/**
	 * Light means luminance above 0.7. White at 1.0 passes; mid grey at about 0.22 does not.
	 */
	public static final boolean isLightColor(int color) {
	    return ColorUtils.calculateLuminance(color) > 0.7;
	}
	
	/**
	 * The same background resource goes on a highlighted view over a light colour and on an
	 * unhighlighted view over a dark colour. Every other case clears the background with 0. A
	 * colour of middle luminance never gets the resource, since it is neither light nor dark.
	 */
	public static final void setHighlightBackground(View v, boolean highlight, int color) {
		if (highlight)
			if (isLightColor(color))
			    v.setBackgroundResource(2131231027);
			else
				v.setBackgroundResource(0);
		else {
			if (isDarkColor(color))
			    v.setBackgroundResource(2131231027);
			else
				v.setBackgroundResource(0);
		}
	}

	/**
	 * Walks the tree depth first and stops at the first plain file whose lastModified is 0. For a
	 * directory argument only the files under it are tested, not the folders themselves.
	 * File.lastModified also gives 0 for a path that does not exist, so a missing plain path
	 * returns true.
	 */
	public static boolean hasZeroTimestamp(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// listFiles returns null for an unreadable folder, which the loop treats as empty.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					if (hasZeroTimestamp(files[i]))
						return true;
				} else if (files[i].lastModified() == 0) {
					return true;
				}
			}
		} else if (f.lastModified() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the resource id that the theme attribute resolves to, following references. An
	 * attribute the theme does not define leaves the fresh TypedValue untouched, so 0 comes back.
	 */
	public static int getThemeResourceId(Context context, int themeAttrId) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(themeAttrId, value, true);
		return value.resourceId;
	}

	/**
	 * Gives the raw data word, which for a colour attribute is the packed ARGB value. As in
	 * getThemeResourceId, an undefined attribute yields 0.
	 */
	public static int getThemeColorData(Context context, int themeAttrId) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(themeAttrId, value, true);
		return value.data;
	}

	/**
	 * Modes 1 and 2 pick a style outright. Any other mode follows the system night flag, giving
	 * the second style while night mode is on and the first otherwise. isLightTheme compares
	 * against the first style, so mode 1 reads as light.
	 */
	public static int getThemeDialogStyle(Context context, int themeMode) {
		if (themeMode == 1)
			return 2131951633;
		if (themeMode == 2)
			return 2131951630;
		if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
			return 2131951630;
		return 2131951633;
	}

	/**
	 * True for mode 1, and for any mode other than 2 while the system is not in night mode.
	 */
	public static boolean isLightTheme(Context context, int themeMode) {
		return getThemeDialogStyle(context, themeMode) == 2131951633;
	}

	/**
	 * Wraps each string in single quotes and joins them with commas, so {"a","b"} gives 'a','b'.
	 * No comma goes before the first entry, because the builder is still empty at that point.
	 */
	public static String quoteJoin(String[] input) {
		StringBuilder sb = new StringBuilder();
		for (String s : input) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("'");
			sb.append(s);
			sb.append("'");
		}

		return sb.toString();
	}

	/**
	 * Appends each int's decimal text with no separator, so {1,0,2} gives "102". A negative entry
	 * keeps its minus sign, so {-1,2} gives "-12".
	 */
	public static String joinDigits(int[] digits) {
		StringBuilder sb = new StringBuilder();
		for (int i : digits) {
			sb.append(i);
		}
		return sb.toString();
	}

	public static boolean isOlderThanDays(long date, int days) {
		Calendar cal = Calendar.getInstance();
		// Subtract the number of days from the current date
		cal.add(Calendar.DAY_OF_MONTH, -1 * days);

		// Calendar.add above moves back whole calendar days from now and keeps the time of day.
		// The test is strict, so a date exactly at the cut-off is not older. With days 0 the
		// cut-off is the current instant, so any past time counts as older.
		return date < cal.getTimeInMillis();
	}

	/**
	 * Desk and television UI modes both count. Every other mode, including normal and car, returns
	 * false.
	 */
	public static boolean isTvMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK) {
			return true;
		} else if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}

		return false;
	}

	/**
	 * Decided by that one system feature flag alone.
	 */
	public static boolean isChromeOs(Context context) {
		if (context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
			return true;
		return false;
	}

	/**
	 * Lower-cases both the name and each suffix on every pass, so "VOL1.CBZ" matches ".cbz". A
	 * null name throws here, unlike in isImageFile.
	 */
	public static final boolean isComicArchive(String fileName) {
		for (int i = 0; i < zipSuffixes.length; i++) {
			if (fileName.toLowerCase().endsWith(zipSuffixes[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same suffix test, run over archiveSuffixes.
	 */
	public static final boolean isArchiveFile(String fileName) {
		for (int i = 0; i < archiveSuffixes.length; i++) {
			if (fileName.toLowerCase().endsWith(archiveSuffixes[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same test over compressedSuffixes, and the same answers as isCompressedName.
	 */
	public static final boolean isCompressedFile(String fileName) {
		for (int i = 0; i < compressedSuffixes.length; i++) {
			if (fileName.toLowerCase().endsWith(compressedSuffixes[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isCompressedName(String fileName) {
		for (int i = 0; i < compressedSuffixes.length; i++) {
			if (fileName.toLowerCase().endsWith(compressedSuffixes[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The try turns any exception from the test, such as the NullPointerException that a null name
	 * raises, into a printed trace and false.
	 */
	public static final boolean isImageFile(String fileName) {
		try {
		for (int i = 0; i < imageSuffixes.length; i++) {
			if (fileName.toLowerCase().endsWith(imageSuffixes[i].toLowerCase())) {
				return true;
			}
		}} catch (Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * Checks run in the order folder, archive, image. A folder named "set.zip" gets 0, "a.pdf"
	 * gets 2, "a.png" gets 4, and anything else gets the default 6.
	 */
	public static int getFileTypeCode(String path, boolean isFolder) {
		int fileTypeCode = 6;

		if (isFolder) {
			return 0;
		} else if (isArchiveFile(path)) {
			return 2;
		} else if (FileUtils.isImageFile(path)) {
			return 4;
		}

		return fileTypeCode;
	}

	/**
	 * Removes every occurrence of each prefix from PathUtils.getPrefixes, anywhere in the string
	 * and not only at its start. Every remaining char must then be a digit. A name made only of
	 * prefixes ends up with nothing left and returns false. Character.isDigit also accepts
	 * non-ASCII digits.
	 */
	public static boolean isNumericName(String str) {
	    String[] prefixes = PathUtils.getPrefixes();
	    for (int i = 0; i < prefixes.length; i++)
	    	str = str.replace(prefixes[i], "");

	    if(str == null || str.isEmpty())
	        return false;

	    int sz = str.length();
	    for (int i = 0; i < sz; i++) {
	        if (!Character.isDigit(str.charAt(i)))
	            return false;
	    }
	    return true;
	} 

	/**
	 * Moves rather than copies: files go through copySmb1Item, which renames on the server.
	 * workDir is the source URL, fileName the destination parent, and newName the name under it. A
	 * source folder is recreated at the destination and its children are handled depth first with
	 * the new folder as their parent. The source folder is deleted only if it is empty afterwards,
	 * so items skipped because overwrite is off keep it in place.
	 */
	public static final void copySmb1Folder(String workDir, String fileName, String newName, boolean overwrite, CIFSContext context) throws SmbException, MalformedURLException {
		SmbFile origFile = new SmbFile(workDir, context);
		if (origFile.exists()) {
			if (origFile.isFile()) {
				copySmb1Item(workDir, fileName, newName, overwrite, context);
			}
			if (origFile.isDirectory()) {
				SmbFile newFolder = new SmbFile(fileName + File.separator + newName, context);
				if (!newFolder.exists())
					newFolder.mkdirs();
				SmbFile[] files = origFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						copySmb1Folder(files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite, context);
					} else {
						copySmb1Item(files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite, context);
					}
				}
				// The folder is listed again because the moves above changed it; the first listing
				// is stale.
				SmbFile[] listFiles = origFile.listFiles();
				if (listFiles.length == 0) {
					origFile.delete();
				}
			}
		}
	}

	/**
	 * SAF form of the folder move. A file source goes to moveSafItem. A folder source gets a
	 * destination folder created under fileName when none exists, then its children are handled,
	 * and the source is deleted once it is empty. Children whose FileStatus.isVisible() is true
	 * are recursed into as folders; the rest are moved one by one.
	 */
	private static final void copySafFolder(Context context, String workDir, String fileName, String newName, boolean overwrite) throws FileNotFoundException {
		File origFileFile = new File(workDir);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, origFileFile);
		if (docFile.exists()) {
			if (docFile.isFile()) {
				moveSafItem(context, workDir, fileName, newName, overwrite);
			}
			if (docFile.isDirectory()) {
				DocumentFile newFolder = UriUtils.getDocumentFileForFile(context, new File(fileName + File.separator + newName));
				if (newFolder == null || !newFolder.exists()) {
					// createDocument needs the parent's document URI, so the folder is made from
					// the URI of fileName, with newName as its display name.
					Uri folderUri = UriUtils.getDocumentUri(new File(fileName));
					DocumentsContract.createDocument(context.getContentResolver(), folderUri, "vnd.android.document/directory", newName);
				}

				FileStatus[] files = UriUtils.listChildren(context, origFileFile.getPath(), docFile.getUri());
				for (int i = 0; i < files.length; i++) {
					if (files[i].isVisible()) {
						copySafFolder(context, files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite);
					} else {
						moveSafItem(context, files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite);
					}
				}
				FileStatus[] listFiles = UriUtils.listChildren(context, origFileFile.getPath(), docFile.getUri());
				if (listFiles.length == 0) {
					docFile.delete();
				}
			}
		}
	}

	/**
	 * The same move as copySmb1Folder, with the SMB2 context passed through every recursive call
	 * and to copySmb2Item.
	 */
	public static final void copySmb2Folder(String workDir, String fileName, String newName, boolean overwrite, CIFSContext context) throws SmbException, MalformedURLException {
		SmbFile origFile = new SmbFile(workDir, context);
		if (origFile.exists()) {
			if (origFile.isFile()) {
				copySmb2Item(workDir, fileName, newName, overwrite, context);
			}
			if (origFile.isDirectory()) {
				SmbFile newFolder = new SmbFile(fileName + File.separator + newName, context);
				if (!newFolder.exists())
					newFolder.mkdirs();
				SmbFile[] files = origFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						copySmb2Folder(files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite, context);
					} else {
						copySmb2Item(files[i].getPath(), fileName + File.separator + newName, files[i].getName(), overwrite, context);
					}
				}
				SmbFile[] listFiles = origFile.listFiles();
				if (listFiles.length == 0) {
					origFile.delete();
				}
			}
		}
	}

	
	/**
	 * cacheFiles must already be sorted in deletion order; trimCacheToSize sorts them first. Files
	 * are deleted from the front until the bytes freed plus half the limit exceed actualCacheSize,
	 * which aims at a cache just under half of maxCacheSize. Example: limit 100 MB, actual 120 MB,
	 * threshold 50 MB; deletion goes on until more than 70 MB have been counted. A file's length
	 * is counted even if its delete fails.
	 */
	public static void trimCacheByAge(long maxCacheSize,
			long actualCacheSize, File[] cacheFiles) {

		long threshold = (long) (maxCacheSize / 2);
		long difference = 0L;

		for (int i = 0; i < cacheFiles.length; i++) {
			
			if ((difference + threshold) > actualCacheSize)
				break;

			difference += cacheFiles[i].length();
			cacheFiles[i].delete();
		}
	}

	/**
	 * Counts items of the source tree that already exist at the matching destination path, which
	 * is the clash count for a paste. counter seeds the total, and recursive calls start from 0. A
	 * folder adds only what its files add, never itself. Example: a source folder holding a.jpg
	 * and b.jpg, with dest/folder/a.jpg already present, gives 1.
	 */
	public static final int countSmb1Items(String workDir, String fileName,
			String newName, int counter, CIFSContext context)
			throws SmbException, MalformedURLException {
		
		SmbFile origFile = new SmbFile(workDir, context);
		if (origFile.isFile()) {
			counter = counter
					+ countSmb1Item(workDir, fileName, newName, context);
		}

		if (origFile.isDirectory()) {
			SmbFile[] files = origFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					counter = counter
							+ countSmb1Items(files[i].getPath(), fileName
									+ File.separator + newName,
									files[i].getName(), 0, context);
				} else {
					counter = counter
							+ countSmb1Item(files[i].getPath(), fileName
									+ File.separator + newName,
									files[i].getName(), context);
				}
			}
		}
		return counter;
	}

	/**
	 * The same clash count over the SMB2 context.
	 */
	public static final int countSmb2Items(String workDir, String fileName,
			String newName, int counter, CIFSContext context)
			throws SmbException, MalformedURLException {
		
		SmbFile origFile = new SmbFile(workDir, context);
		if (origFile.isFile()) {
			counter = counter
					+ countSmb2Item(workDir, fileName, newName, context);
		}

		if (origFile.isDirectory()) {
			SmbFile[] files = origFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					counter = counter
							+ countSmb2Items(files[i].getPath(), fileName
									+ File.separator + newName,
									files[i].getName(), 0, context);
				} else {
					counter = counter
							+ countSmb2Item(files[i].getPath(), fileName
									+ File.separator + newName,
									files[i].getName(), context);
				}
			}
		}
		return counter;
	}

	/**
	 * Matches suffixes against the lower-cased name but cuts the original, so case is kept:
	 * "Book.CBZ" gives "Book". offset must be above 0, so a name that is nothing but a suffix,
	 * such as ".zip", comes back unchanged. The first matching entry in mediaSuffixes wins.
	 */
	public static final String stripMediaExtension(String fileName) {
		String lowerName = fileName.toLowerCase();
		for (int i = 0; i < mediaSuffixes.length; i++) {
			if (lowerName.endsWith(mediaSuffixes[i])) {
				int offset = lowerName.lastIndexOf(mediaSuffixes[i]);
				if (offset > 0)
					return fileName.substring(0, offset);
			}
		}

		return fileName;
	}

	/**
	 * Each SparseBooleanArray entry maps a row position in unfilteredList to its checked state.
	 * Only true entries are expanded, in key order, into one shared FileEntry list through
	 * collectLocalItems, with fileName as the destination folder.
	 */
	public static final ArrayList collectSelectedLocal(String fileName,
			ArrayList unfilteredList, SparseBooleanArray checkedItems,
			boolean overwrite) {

		ArrayList fileList = new ArrayList();

		long i = 0;
		
		while (i < checkedItems.size()) {
			if (checkedItems.valueAt((int) i)) {
				int position = checkedItems.keyAt((int) i);
				fileList = collectLocalItems(
						((ComicItem) unfilteredList.get(position)).filePath,
						fileName,
						((ComicItem) unfilteredList.get(position)).fileName,
						overwrite, fileList);
			}

			i = i + 1;
		}
		
		return fileList;
	}

	/**
	 * Builds an ordered plan without touching the disk. For a source folder it adds an entry with
	 * code 0 for the destination folder when that folder does not exist yet, then entries for
	 * everything inside, then an entry with code 2 for the source folder itself. So a folder comes
	 * before its contents and its source after them. A file source adds a code 1 entry through
	 * addFileToList; a missing source adds nothing.
	 */
	public static final ArrayList collectLocalItems(String workDir, String fileName,
			String newName, boolean overwrite, ArrayList fileList) {
		
		File origFile = new File(workDir);
		if (!origFile.exists()) {
			return fileList;
		}
		if (origFile.isFile()) {
			fileList = addFileToList(workDir, fileName, newName, overwrite,
					fileList);
		}

		if (origFile.isDirectory()) {
			File newFolder = new File(fileName + File.separator + newName);
			if (!newFolder.exists())
				fileList.add(new FileEntry(0,
						newFolder.getName(), newFolder.getPath(), null));

			File[] listFiles = origFile.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					fileList = collectLocalItems(listFiles[i].getAbsolutePath(),
							fileName + File.separator + newName,
							listFiles[i].getName(), overwrite, fileList);
				} else {
					fileList = addFileToList(listFiles[i].getAbsolutePath(),
							fileName + File.separator + newName,
							listFiles[i].getName(), overwrite, fileList);
				}
			}
			fileList.add(new FileEntry(2, origFile
					.getName(), origFile.getPath(), null));
		}

		return fileList;
	}

	/**
	 * Despite the name, this collects sizes. Every file length below fileName, plus the length of
	 * fileName itself, goes into names as a Long, and the set drops equal sizes.
	 * MalformedURLException and SmbException end only the failing call's walk with a printed
	 * trace; whatever was already added stays in the set.
	 */
	public static final void collectSmb1Names(Context context, Set names, CIFSContext c, String fileName)
			 {
	
		try {
			SmbFile origFile = new SmbFile(fileName, c);
			if (!origFile.exists()) {
				return;
			}
			if (origFile.isDirectory()) {
				SmbFile[] listFiles = origFile.listFiles();
				for (int i = 0; i < listFiles.length; i++) {
					if (listFiles[i].isDirectory()) {
						collectSmb1Names(context, names, c, listFiles[i].getPath());
					} else
						names.add(listFiles[i].length());
				}
			}
	
			names.add(origFile.length());
		} catch (MalformedURLException | SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same size collection over the SMB2 context.
	 */
	public static final void collectSmb2Names(Context context, Set names, CIFSContext c, String fileName)
			 {
	
		try {
			SmbFile origFile = new SmbFile(fileName, c);
			if (!origFile.exists()) {
				return;
			}
			if (origFile.isDirectory()) {
				SmbFile[] listFiles = origFile.listFiles();
				for (int i = 0; i < listFiles.length; i++) {
					if (listFiles[i].isDirectory()) {
						collectSmb2Names(context, names, c, listFiles[i].getPath());
					} else
						names.add(listFiles[i].length());
				}
			}
	
			names.add(origFile.length());
		} catch (MalformedURLException | SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the absolute paths of all files below parentFile, depth first. listFiles returns null
	 * for a plain file or an unreadable folder, and then the path itself is added. So a file
	 * argument lists just itself, while an empty folder adds nothing.
	 */
	public static final void collectFilePaths(ArrayList list, String parentFile) {

		File file = new File(parentFile);

		File[] files = file.listFiles();

		if (files != null) {

			long i = 0;
			
			while ((int) i < files.length) {
				if (files[(int) i].isDirectory()) {
					collectFilePaths(list, files[(int) i].getAbsolutePath());
				} else {
					list.add(files[(int) i].getAbsolutePath());
				}

				i = i + 1;
			}
		} else {
			list.add(file.getAbsolutePath());
		}
	}

	/**
	 * Adds a code 1 entry holding newName, the source path and the destination path
	 * fileName/newName. A missing source, or an existing destination while overwrite is off,
	 * leaves the list as it was.
	 */
	public static final ArrayList addFileToList(String workDir, String fileName,
			String newName, boolean overwrite, ArrayList fileList) {
		
		if (!new File(workDir).exists()) {
			return fileList;
		}
		if (!overwrite && new File(fileName + File.separator + newName).exists())
			return fileList;
		fileList.add(new FileEntry(1, newName, workDir,
				(fileName + File.separator + newName)));

		return fileList;
	}

	/**
	 * Maps an id to a view field of the binding. No two tests share an id, so the order of the
	 * tests does not matter. android.R.id.content maps to the binding's root.
	 */
	public static final View getViewByResId(ActivityImgBinding holder, int resId) {
		
		View view = null;

		if (resId == android.R.id.content) {
			view = holder.getRoot();
		}
		
		if (resId == 2131297239) {
			view = holder.titleBar;
		}
		
		if (resId == 2131297240) {
			view = holder.statusBar;
		}
		
		if (resId == 2131296630) {
			view = holder.moreButton;
		}
		
		if (resId == 2131297241) {
			view = holder.navBar;
		}
		
		if (resId == 2131296617) {
			view = holder.backButton;
		}

		if (resId == 2131296618) {
			view = holder.forwardButton;
		}

		if (resId == 2131296609) {
			view = holder.zoomInButton;
		}

		if (resId == 2131296629) {
			view = holder.lockButton;
		}
		
		if (resId == 2131296619) {
			view = holder.nextButton;
		}
		
		if (resId == 2131296606) {
			view = holder.closeButton;
		}

		if (resId == 2131296605) {
			view = holder.pageView;
		}

		if (resId == 2131296631) {
			view = holder.settingsButton;
		}

		if (resId == 2131296614) {
			view = holder.menuButton;
		}

		if (resId == 2131296622) {
			view = holder.brightnessButton;
		}

		if (resId == 2131296623) {
			view = holder.fontButton;
		}
		
		if (resId == 2131296633) {
			view = holder.tocButton;
		}
		
		if (resId == 2131296672) {
			view = holder.bottomPanel.sliderTrack;
		}

		if (resId == 2131296626) {
			view = holder.bottomPanel.pageCounter;
		}

		if (resId == 2131296628) {
			view = holder.bottomPanel.pageLabel;
		}

		if (resId == 2131296632) {
			view = holder.bottomPanel.pageTotal;
		}

		if (resId == 2131296627) {
			view = holder.bottomPanel.progressBar;
		}

		if (resId == 2131296607) {
			view = holder.sidePanel.sideView;
		}

		if (resId == 2131296610) {
			view = holder.bottomPanel.bottomView;
		}

		if (resId == 2131296615) {
			view = holder.bottomPanel.centerView;
		}

		// The other ids of activity_img, and those of the pages it holds, are looked up by id.
		if (view == null) {
			// findViewById gives null when no view under the root has the id, and that null is
			// what comes back.
			view = holder.getRoot().findViewById(resId);
		}
		
		return view;
	}

	/**
	 * File-based clash count with the same shape as countSmb1Items: a file adds 1 when
	 * fileName/newName exists, and a folder adds what its contents add.
	 */
	private static final int countLocalItems(String workDir, String fileName,
			String newName, int counter) {

		File origFile = new File(workDir);
		if (origFile.isFile()) {
			counter = counter + countLocalItem(workDir, fileName, newName);
		}

		if (origFile.isDirectory()) {
			File[] listFiles = origFile.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					counter = counter
							+ countLocalItems(listFiles[i].getAbsolutePath(),
									fileName + File.separator + newName,
									listFiles[i].getName(), 0);
				} else {
					counter = counter
							+ countLocalItem(listFiles[i].getAbsolutePath(),
									fileName + File.separator + newName,
									listFiles[i].getName());
				}
			}
		}
		return counter;
	}

	/**
	 * docUri holds a file path, not a URI. It is turned into a File and resolved to a
	 * DocumentFile, whose children come from UriUtils.listChildren. As in copySafFolder, children
	 * with isVisible() true are walked as folders.
	 */
	private static final int countSafItems(Context context, String docUri,
			String fileName, String newName, int counter) {
		File origFile = new File(docUri);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, origFile);
		if (docFile.isFile()) {
			counter = counter
					+ countSafItem(context, docUri, fileName, newName);
		}

		if (docFile.isDirectory()) {
			FileStatus[] listFiles = UriUtils.listChildren(context, origFile.getPath(), docFile.getUri());
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isVisible()) {
					counter = counter
							+ countSafItems(context, listFiles[i].getPath(),
									fileName + File.separator + newName,
									listFiles[i].getName(), 0);
				} else {
					counter = counter
							+ countSafItem(context, listFiles[i].getPath(),
									fileName + File.separator + newName,
									listFiles[i].getName());
				}
			}
		}
		return counter;
	}

	/**
	 * Returns -1 or -2 as soon as any checked item fails a guard; otherwise it returns the summed
	 * clash count. FTP items, type 3, add nothing. An SMB error is printed, and that item adds
	 * nothing.
	 */
	private static final int countSelectedItems(int indexType, String mStoredLocation,
			ArrayList unfilteredList, SparseBooleanArray checkedItems,
			AppContext appContext) {

		int counter = 0;

		long i = 0;
		
		while (i < checkedItems.size()) {

			if (checkedItems.valueAt((int) i)) {
				int position = checkedItems.keyAt((int) i);
				
				String filePath = ((ComicItem) unfilteredList
						.get(position)).filePath;
				String fileName = ((ComicItem) unfilteredList
						.get(position)).fileName;
				
				// -1 when the item would land on itself: with destination "/a", the source "/a/b"
				// would become "/a/b" again.
				if (
					(mStoredLocation +
					File.separator +
					fileName)
					.equals(filePath))
					return -1;

				// -2 when the destination lies inside the source. Appending the separator to both
				// sides keeps a destination "/a/bc" from matching a source "/a/b", while "/a/b"
				// itself and "/a/b/c" both give -2.
				if ((mStoredLocation +
							File.separator)
							.startsWith(filePath +
									File.separator))
					return -2;
				
				if (indexType == 1) {
					
					counter = counter
							+ countLocalItems(
									filePath,
									mStoredLocation,
									fileName, 0);
				} else if (indexType == 4) {
					
					counter = counter
							+ countSafItems(AppContextHolder.getContext(), filePath,
									mStoredLocation,
									fileName, 0);
				} else if (indexType == 2) {
					try {
						counter = counter
								+ countSmb1Items(filePath, mStoredLocation, fileName, 0, appContext.getSmb1Context());
					} catch (MalformedURLException | SmbException e) {
						e.printStackTrace();
					}
				} else if (indexType == 5) {

					try {
						counter = counter
								+ countSmb2Items(filePath, mStoredLocation, fileName, 0, appContext.getSmb2Context());
					} catch (MalformedURLException | SmbException e) {
						e.printStackTrace();
					}
				}
				
			}
			i = i + 1;
		}

		return counter;
	}

	/**
	 * Local and SAF counts run on the caller's thread. For network types the count runs on a
	 * worker thread, and the one-element array lets the anonymous Runnable hand its result back.
	 */
	public static final int countSelectedItemsTimed(final int indexType, final String mStoredLocation,
			final ArrayList unfilteredList, final SparseBooleanArray checkedItems,
			final AppContext appContext) {

		if (indexType == 1 || indexType == 4) {
			return countSelectedItems(indexType, mStoredLocation, unfilteredList, checkedItems, appContext);
		}
		
		final int[] total = {0};

		// Network counts run on a worker thread and are given at most 20 seconds
		Thread t = new Thread(new Runnable() {
		    public void run() {
		    	total[0] = countSelectedItems(indexType, mStoredLocation, unfilteredList, checkedItems, appContext);
		    }
		});

		t.start();

		try {
			// join waits at most 20 seconds. If the worker has not finished by then, the array
			// still holds its starting 0, and the worker keeps running in the background. An
			// interrupt is printed, and the current value is returned as well.
			t.join(20000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();

		}
		
		return total[0];
	}

	/**
	 * 1 when the destination fileName/newName already exists on the share, else 0.
	 */
	public static final int countSmb1Item(String workDir, String fileName,
			String newName, CIFSContext smb1Context) throws SmbException,
			MalformedURLException {
		if (new SmbFile(fileName + File.separator + newName, smb1Context)
				.exists())
			return 1;
		else
			return 0;
	}

	/**
	 * The same existence test through the SMB2 context.
	 */
	public static final int countSmb2Item(String workDir, String fileName,
			String newName, CIFSContext smb2Context) throws SmbException,
			MalformedURLException {
		if (new SmbFile(fileName + File.separator + newName, smb2Context)
				.exists())
			return 1;
		else
			return 0;
	}

	/**
	 * 1 when the destination resolves to an existing document. A DocumentFile that cannot be
	 * resolved counts as 0.
	 */
	private static final int countSafItem(Context context, String docUri,
			String fileName, String newName) {
		DocumentFile newFile = UriUtils
				.getDocumentFileForFile(context, new File(fileName
						+ File.separator + newName));

		if (newFile != null && newFile.exists())
			return 1;
		else
			return 0;
	}
	
	/**
	 * 1 when the local file fileName/newName exists, else 0.
	 */
	private static final int countLocalItem(String workDir, String fileName,
			String newName) {

		File newFile = new File(fileName + File.separator + newName);
		if (newFile.exists())
			return 1;
		else
			return 0;
	}

	/**
	 * Local pastes go to a new FileCopyDialog together with the handler. SAF pastes run on the
	 * calling thread and then send message 0. SMB1, SMB2 and FTP pastes run on a new thread, which
	 * sends 0 when it is done. Any other index type does nothing and sends no message. The null
	 * checks let callers of the non-local types pass no handler.
	 */
	public static final void runPasteOperation(
			final Context context,
			final int indexType,
			final String previousLocation,
			final String mStoredLocation,
			final ArrayList finalList,
			final SparseBooleanArray checkedItems,
			final boolean overwrite,
			final int fileCount,
			final AppContext appContext,
			final Handler handler) {
		
		if (indexType == 1) {
			new FileCopyDialog(context, previousLocation, mStoredLocation, finalList, checkedItems, overwrite, handler);
		} else if (indexType == 4) {
			processSelectedItems(context, indexType, mStoredLocation,
					finalList, checkedItems, overwrite, fileCount, appContext);

			if (handler != null)
				handler.sendEmptyMessage(0);

		} else if (indexType == 2) {

			Thread t = new Thread(new Runnable() {
			    public void run() {
			    	processSelectedItems(context, indexType, mStoredLocation,
			    								finalList, checkedItems, overwrite, fileCount, appContext);
			    	
			    	if (handler != null)
			    		handler.sendEmptyMessage(0);
					
			    }
			});

			t.start();

		} else if (indexType == 5) {

			Thread t = new Thread(new Runnable() {
			    public void run() {
			    	processSelectedItems(context, indexType, mStoredLocation,
			    								finalList, checkedItems, overwrite, fileCount, appContext);
			    	
			    	if (handler != null)
			    		handler.sendEmptyMessage(0);
					
			    }
			});

			t.start();

		} else if (indexType == 3) {

			Thread t = new Thread(new Runnable() {
			    public void run() {
			    	processSelectedItems(context, indexType, mStoredLocation,
			    								finalList, checkedItems, overwrite, fileCount, appContext);
			    	
			    	if (handler != null)
			    		handler.sendEmptyMessage(0);
					
			    }
			});

			t.start();

		}
	}

	/**
	 * Moves every checked row from its filePath into mStoredLocation under its fileName. Each item
	 * has its own try, so an exception on one item is printed and the loop goes on to the next.
	 * For SAF, a positive fileCount routes the item through copySafFolder, while zero or a
	 * negative value moves it as a single document with moveSafItem.
	 */
	public static final void processSelectedItems(Context context, int indexType, String mStoredLocation,
			ArrayList unfilteredList, SparseBooleanArray checkedItems, boolean overwrite,
			int fileCount, AppContext appContext) {

		long i = 0;
		while (i < checkedItems.size()) {

			if (checkedItems.valueAt((int) i)) {
				int position = checkedItems.keyAt((int) i);
				
				try {
				if (indexType == 2) {

					copySmb1Folder(((ComicItem) unfilteredList
							.get(position)).filePath, mStoredLocation,
							((ComicItem) unfilteredList
									.get(position)).fileName, overwrite,
							appContext.getSmb1Context());
				} else if (indexType == 5) {

					copySmb2Folder(((ComicItem) unfilteredList
							.get(position)).filePath, mStoredLocation,
							((ComicItem) unfilteredList
									.get(position)).fileName, overwrite,
							appContext.getSmb2Context());
						
				} else if (indexType == 3) {
					moveFtpItem(
								((ComicItem) unfilteredList
										.get(position)).filePath,
								mStoredLocation,
								((ComicItem) unfilteredList
										.get(position)).fileName, overwrite);
				} else if (indexType == 4) {
					if (fileCount > 0)	
					copySafFolder(
								context,
								((ComicItem) unfilteredList
										.get(position)).filePath,
								mStoredLocation,
								((ComicItem) unfilteredList
										.get(position)).fileName, overwrite);
					else
						moveSafItem(
								context,
								((ComicItem) unfilteredList
										.get(position)).filePath,
								mStoredLocation,
								((ComicItem) unfilteredList
										.get(position)).fileName, overwrite);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			i = i + 1;
		}
	}

	/**
	 * Returns quietly when the source is missing, or when the destination exists and overwrite is
	 * off. With overwrite on, the existing destination is deleted before the move.
	 * DocumentsContract.moveDocument takes the source's parent URI and the target folder URI and
	 * keeps the document's own display name, so fileName serves only the clash check. Any
	 * exception from building the URIs or from the move is printed.
	 */
	private static final void moveSafItem(Context context, String sourceFile, String destFolder,
			String fileName, boolean overwrite) {

		File origFile = new File(sourceFile);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, origFile);
		if (docFile == null || !docFile.exists()) {

			return;
		}

		DocumentFile newFile = UriUtils.getDocumentFileForFile(context, new File(destFolder
				+ File.separator + fileName));

		if (newFile != null && newFile.exists()) {
			if (overwrite == false) {

				return;
			}

			newFile.delete();
		} 

		try {
			Uri sourceUri = UriUtils.getDocumentUri(origFile.getParentFile());
			Uri targetUri = UriUtils.getDocumentUri(new File(destFolder));

			DocumentsContract.moveDocument(context.getContentResolver(), docFile.getUri(), sourceUri, targetUri);

		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}

	/**
	 * Despite its name, this moves: renameTo on the same server relocates the source. With
	 * overwrite off, an existing destination stops the call. With overwrite on, the destination is
	 * deleted first.
	 */
	public static final void copySmb1Item(String sourceFile, String destFolder,
			String fileName, boolean overwrite, CIFSContext smb1Context) throws SmbException, MalformedURLException {
		SmbFile origFile = new SmbFile(sourceFile, smb1Context);

		if (!origFile.exists()) {

			return;
		}

		if (overwrite == false) {

			if (new SmbFile(destFolder + File.separator
					+ fileName, smb1Context).exists()) {
				return;
			}
		} else {
			SmbFile destFile = new SmbFile(destFolder + File.separator
					+ fileName, smb1Context);

			if (destFile.exists()) {

				destFile.delete();
			}
		}

		origFile.renameTo(new SmbFile(destFolder + File.separator
				+ fileName, smb1Context));
	}

	/**
	 * The same move through the SMB2 context.
	 */
	public static final void copySmb2Item(String sourceFile, String destFolder,
			String fileName, boolean overwrite, CIFSContext smb2Context) throws SmbException, MalformedURLException {
		SmbFile origFile = new SmbFile(sourceFile, smb2Context);

		if (!origFile.exists()) {

			return;
		}

		if (overwrite == false) {

			if (new SmbFile(destFolder + File.separator
					+ fileName, smb2Context).exists()) {
				return;
			}
		} else {
			SmbFile destFile = new SmbFile(destFolder + File.separator
					+ fileName, smb2Context);

			if (destFile.exists()) {

				destFile.delete();
			}
		}

		origFile.renameTo(new SmbFile(destFolder + File.separator
				+ fileName, smb2Context));
	}

	/**
	 * FTP items are moved by a server-side rename of sourceFile to destFolder/fileName through
	 * ItemChooser.
	 */
	public static final void moveFtpItem(String sourceFile, String destFolder,
			String fileName, boolean overwrite) {
		FtpClient ftpClient = AppContext.getInstance().getFtpClient();
		// Holds the shared FTP session, as the list's cover scan does.
		synchronized (ftpClient) {
			new ItemChooser(ftpClient, sourceFile).renameTo(destFolder +
										File.separator +
										fileName);
		}
	}

	/**
	 * Empties the folder but keeps it: subfolders go through deleteRecursive, and files are
	 * deleted directly. A missing path, or one that cannot be listed, is left alone.
	 */
	public static final void clearFolderContents(String path) {
		
		File dir = new File(path);
		if (dir.exists()) {
			
			File[] listFiles = dir.listFiles();

			if (listFiles != null) {

				long i = 0;
				
				while ((int) i < listFiles.length) {

					if (listFiles[(int) i].isDirectory()) {
						deleteRecursive(listFiles[(int) i].getAbsolutePath());
					}

					else {
						listFiles[(int) i].delete();
					}

					i = i + 1;
				}
			}
		}
	}
	
	/**
	 * Deletes the partial copies that the cached readers keep in the temp folder for the book
	 * of this id (its size), named as buildTempPath names them.
	 */
	public static final void deleteCache(Context context, long id) {
		File[] listFiles = new File(PathUtils.getTempPath(context)).listFiles();
		if (listFiles == null)
			return;
		for (int i = 0; i < listFiles.length; i++) {
			// Matching is on the ending alone. For id 12345, both "Book_12345.tmp" and
			// "Other_12345.tmp" are deleted. "Book_123456.tmp" is kept, because the underscore
			// must come directly before the id.
			if (listFiles[i].getName().endsWith("_" + id + ".tmp"))
				listFiles[i].delete();
		}
	}

	/**
	 * Deletes the children before the folder, since File.delete does not remove a folder that
	 * still has entries. The path is then cleared from MediaStore and handed to scanMediaFile as a
	 * file.
	 */
	public static final void deleteLocalTree(Context context, String workDir)
	{
		File localFile = new File(workDir);
		if (!localFile.exists()) {
			return;
		}
		
		// Read before anything is deleted, because a deleted path no longer reports itself as a
		// folder. removeMediaEntries needs this flag to choose a prefix match over an exact one.
		boolean isDirectory = localFile.isDirectory();

		if (localFile.isDirectory()) {
			
			File[] listFiles = localFile.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					deleteLocalTree(context, listFiles[i].getAbsolutePath());
				} else {
					deleteLocalItem(context, listFiles[i]);
				}
			}
			
		}
		
		deleteLocalItem(context, localFile);
		
		removeMediaEntries(context, workDir, isDirectory);
		scanMediaFile(context, workDir, false);
	}
	
	public static final void deleteLocalItem(Context context, File localFile)
	{
		localFile.delete();
	}

	/**
	 * Depth-first FTP delete. Files go through deleteCachedFtpFile, which also drops the book data
	 * kept under each file's size. A folder is removed with removeDirectory only after its
	 * contents are gone. An inaccessible path is skipped, and child paths are joined with
	 * File.separator.
	 */
	public static final void deleteFtpTree(Context context, FtpClient ftpClient, String workDir)
		throws IOException
	{
		ItemChooser remoteFile;

		remoteFile = new ItemChooser(ftpClient, workDir);
		if (!remoteFile.isAccessible()) {
			return;
		}
		
		FTPFile entry = remoteFile.getEntry();

		if (entry.isDirectory()) {
			
			FTPFile[] listFiles = remoteFile.listEntries();
			
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					deleteFtpTree(context, ftpClient, workDir + File.separator  + listFiles[i].getName());
				} else {
					deleteCachedFtpFile(context, ftpClient, workDir + File.separator  + listFiles[i].getName(), listFiles[i].getSize());
				}
			}
			
			ftpClient.removeDirectory(workDir);
		} else {
			
			deleteCachedFtpFile(context, ftpClient, workDir, entry.getSize());
		}
			
	}
	
	/**
	 * For the book stored under filesize, this removes the main preference file, then clears and
	 * removes the chapter and rename preference files, and finally deletes the remote file.
	 * Clearing through the editor first also empties any SharedPreferences instance already loaded
	 * for that name, which deleting the file alone does not do. Any exception, including one from
	 * the FTP delete, is printed and swallowed.
	 */
	public static final void deleteCachedFtpFile(Context context, FtpClient ftpClient, String workDir, long filesize)
	{
		try {
		File prefsFile = PathUtils.getPrefsFile(context, filesize);
		prefsFile.delete();
		
		File chapterFile = PathUtils.getChPrefsFile(context, filesize);
		if (chapterFile.exists()) {
			SharedPreferences.Editor chPrefs = PathUtils.getChPrefs(context, filesize).edit();
			chPrefs.clear();
			chPrefs.apply();
		}
		chapterFile.delete();
		
		File renameFile = PathUtils.getRnPrefsFile(context, filesize);
		if (renameFile.exists()) {
			SharedPreferences.Editor rnPrefs = PathUtils.getRnPrefs(context, filesize).edit();
			rnPrefs.clear();
			rnPrefs.apply();
		}
		renameFile.delete();

		ftpClient.deleteFile(workDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes one SMB1 path if it exists. Errors are printed, and the call returns normally.
	 */
	public static final void deleteSmb1Item(Context context, CIFSContext smb1Context, String workDir)
	{
		SmbFile remoteFile;
		
		try {
			remoteFile = new SmbFile(workDir, smb1Context);
			
			if (! remoteFile.exists()) {
				return;
			}
			
			remoteFile.delete();
			
		} catch (MalformedURLException | SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same single delete through the SMB2 context.
	 */
	public static final void deleteSmb2Item(Context context, CIFSContext smb2Context, String workDir)
	{
		SmbFile remoteFile;
		
		try {
			remoteFile = new SmbFile(workDir, smb2Context);
			
			if (! remoteFile.exists()) {
				return;
			}
			
			remoteFile.delete();
			
		} catch (MalformedURLException | SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the entries that OlderThanFilter(age) accepts, one level deep. A folder among
	 * them is removed only if it is already empty, since File.delete leaves non-empty folders in
	 * place.
	 */
	public static final void deleteMatchingFiles(String folderStr, int age) {
		File source = new File(folderStr);
		File[] listFiles = {};
		
		if (source.exists()) {
			listFiles = source.listFiles(new OlderThanFilter(age));

			for (int i = 0; i < listFiles.length; i++) {
				listFiles[i].delete();
			}
		}
	}

	/**
	 * Each old entry is kept when the preference file that PathUtils.getPrefsFileByName gives for
	 * its name was modified within age days. So an entry whose book was opened recently survives
	 * even though the entry itself is old. Everything else is removed with deleteRecursive.
	 */
	public static final void deleteOldCacheFiles(Context context, String folderStr, int age) {
		File source = new File(folderStr);
		File[] listFiles = {};
		
		if (source.exists()) {
			listFiles = source.listFiles(new OlderThanFilter(age));

			for (int i = 0; i < listFiles.length; i++) {
				File dir = listFiles[i];
				
				File pdfPrefsFile = PathUtils.getPrefsFileByName(context, dir.getName());
				if (pdfPrefsFile != null && pdfPrefsFile.exists()) {
					long lastAccessedDate = pdfPrefsFile.lastModified();
					
					if (!isOlderThanDays(lastAccessedDate, age)) {
						continue;
					}
				}
				
				deleteRecursive(dir.getPath());
			}
		}
	}

	/**
	 * Old entries are deleted recursively, except one whose path is a prefix of timestamp, which
	 * here holds a path. With timestamp "/cache/A/p1.jpg", the entry "/cache/A" is kept. A null or
	 * empty timestamp holds nothing back.
	 */
	public static final void deleteFilteredFiles(String folderStr, int age, String timestamp) {
		File source = new File(folderStr);
		File[] listFiles = {};
		
		if (source.exists()) {
			listFiles = source.listFiles(new OlderThanFilter(age));

			for (int i = 0; i < listFiles.length; i++) {
				if ((timestamp != null &&
						!timestamp.isEmpty()) && timestamp.startsWith(listFiles[i].getPath())) {
					continue;
				}
				
				deleteRecursive(listFiles[i].getPath());
			}
		}
	}
	
	/**
	 * Tries three places where the main preference file for filesize may live, and deletes all of
	 * them. nameSet gets the name of only the first one that was actually deleted, in the order
	 * current, old store, cloud-sync folder. The chapter, rename and PDF preference files are then
	 * cleared through their editors and deleted, as in deleteCachedFtpFile.
	 */
	public static final void deleteCacheFiles(Context context, HashSet nameSet, long filesize) {
		
		File prefsFile = PathUtils.getPrefsFile(context, filesize);
		File oldPrefsFile = CachedXmlStore.getFileFor(context, String.valueOf(filesize));
		File cloudPrefsFile = new File(PathUtils.getCloudSyncPath(context) + String.valueOf(filesize) + ".xml");
		boolean del1 = prefsFile.delete();
		boolean del2 = oldPrefsFile.delete();
		boolean del3 = cloudPrefsFile.delete();
		
		if (nameSet != null) {
			if (del1)
				nameSet.add(prefsFile.getName());
			else if (del2)
				nameSet.add(oldPrefsFile.getName());		
			else if (del3)
				nameSet.add(cloudPrefsFile.getName());
		}
		
		File chapterFile = PathUtils.getChPrefsFile(context, filesize);
		if (chapterFile.exists()) {
			SharedPreferences.Editor chPrefs = PathUtils.getChPrefs(context, filesize).edit();
			chPrefs.clear();
			chPrefs.apply();
		}
		chapterFile.delete();
		
		File renameFile = PathUtils.getRnPrefsFile(context, filesize);
		if (renameFile.exists()) {
			SharedPreferences.Editor rnPrefs = PathUtils.getRnPrefs(context, filesize).edit();
			rnPrefs.clear();
			rnPrefs.apply();
		}
		renameFile.delete();

		File pdfPrefsFile = PathUtils.getPdfPrefsFile(context, filesize);
		if (pdfPrefsFile.exists()) {
			SharedPreferences.Editor pdfPrefs = PathUtils.getPdfPrefs(context, filesize).edit();
			pdfPrefs.clear();
			pdfPrefs.apply();
		}
		pdfPrefsFile.delete();
	}

	/**
	 * Depth first: files and subfolders go before the folder itself. listFiles gives null for a
	 * plain file, so a file path is simply deleted.
	 */
	public static final void deleteRecursive(String folderStr) {
		
		File folder = new File(folderStr);
		if (!folder.exists()) {
			return;
		}
		
		File[] listFiles = folder.listFiles();
		
		if (listFiles != null) {
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					deleteRecursive(listFiles[i].getAbsolutePath());
				} else {
					listFiles[i].delete();
				}
			}
		}
		
		folder.delete();
	}
	
	/**
	 * Total bytes of the files under parentFile, plus startTotal. Nested folders start their own
	 * count at 0, so startTotal is added only once. A missing path returns startTotal unchanged.
	 */
	public static long sumFileSize(File parentFile,
			long startTotal) {

		long counter = startTotal;

		File[] files;

		if (!parentFile.exists()) {
			return counter;
		}

		files = parentFile.listFiles();

		long i = 0;
		
		while ((int) i < files.length) {

			if (files[(int) i].isDirectory()) {
				counter = counter + sumFileSize(files[(int) i], 0);
			} else {
				counter = counter + files[(int) i].length();
			}

			i = i + 1;
		}

		return counter;
	}

	/**
	 * Acts only once the measured size has reached maxSize. Top-level files are deleted outright.
	 * The entries one level down in each subfolder are gathered, sorted with FileComparator mode 4
	 * and thinned by trimCacheByAge. Deeper levels are not gathered. The size passed on is the one
	 * measured before the top-level deletes.
	 */
	public static void trimCacheToSize(Context context, File parentFile, long maxSize) {

		File[] files = {};

		if (parentFile.exists()) {
			
			long size = sumFileSize(parentFile, 0);
			if (size >= maxSize) {
			
				File[] listFiles = parentFile.listFiles();

				long i = 0;
				
				while ((int) i < listFiles.length) {

					if (listFiles[(int) i].isFile()) {
						listFiles[(int) i].delete();
					}

					else {

						files = concatFiles(files, listFiles[(int) i].listFiles());
					}

					i = i + 1;
				}
				
				try {
				    // Any exception from sorting or deleting is printed, and whatever is left
				    // stays in place.
				    Arrays.sort(files, new FileComparator(context, 4));
				    trimCacheByAge(maxSize, size, files);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes each file that ImageFileFilter accepts directly inside folderStr, then drops its
	 * MediaStore row. removeMediaEntry acts only once the file is gone, so a failed delete keeps
	 * the row. A folder that cannot be listed returns at once.
	 */
	public static final void deleteThumbnails(Context context, String folderStr) {
		File source = new File(folderStr);
		File[] listFiles = {};
		
		listFiles = source.listFiles(new ImageFileFilter());
		if (listFiles == null)
			return;
		for (int i = 0; i < listFiles.length; i++) {
			deleteLocalItem(context, listFiles[i]);
			removeMediaEntry(context, listFiles[i].getPath());
		}
		
	}

	/**
	 * Deletes through the document provider. A FileNotFoundException is printed and ignored.
	 */
	public static final void deleteSafDocument(Context context, String workDir) {
		File remoteFile = new File(workDir);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, remoteFile);
		try {
			DocumentsContract.deleteDocument(context.getContentResolver(), docFile.getUri());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A path the resolver cannot map surfaces as the caught NullPointerException, so it ends as a
	 * printed no-op.
	 */
	public static final void renameSafDocument(Context context, String workDir, String fileName, String newName) {

		File locationFile = new File(workDir + File.separator + fileName);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, locationFile);

		
		try {
			DocumentsContract.renameDocument(context.getContentResolver(), docFile.getUri(), newName);
		} catch (FileNotFoundException | NullPointerException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Creates fileName inside workDir, using the directory MIME type that DocumentsContract
	 * defines. The parent's URI is logged before the call.
	 */
	public static final void createSafDirectory(Context context, String workDir, String fileName) {
		File locationFile = new File(workDir);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, locationFile);
		Log.d("debug Create", "Uri: " + docFile.getUri());

		try {
			DocumentsContract.createDocument(context.getContentResolver(), docFile.getUri(), "vnd.android.document/directory", fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * isDirectory is captured before the delete, because afterwards the path no longer reports a
	 * type. The MediaStore cleanup and the scan follow only a successful delete.
	 */
	public static final void purgeDeletedMedia(Context context, String path) {
		SafFileOps newFile = new SafFileOps(context, path);
		boolean isDirectory = newFile.isDirectory();
		if (newFile.delete()) {
			removeMediaEntries(context, path, isDirectory);
			scanMediaFile(context, path, false);
		}
	}

	/**
	 * Passes the path and the flag to a new MediaScanner; nothing is returned or awaited.
	 */
	public static void scanMediaFile(Context context, String path, boolean isDirectory) {
		File localFile = new File(path);
		new MediaScanner(context, localFile, isDirectory);
	}

	/**
	 * Acts only once the path is gone, so a file still on disk keeps its row. The row is matched
	 * on the exact DATA column value.
	 */
	public static void removeMediaEntry(Context context, String path) {

		File dir = new File(path);
		if (dir.exists()) {
			return;
		}

		String[] selectionArgs = new String[] { dir.getPath() };
		String selection = MediaStore.Images.Media.DATA + " = ?";

		ContentResolver downloadContentResolver = context.getContentResolver();
		downloadContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Does nothing while the path still exists. A folder's rows are matched with LIKE on path/%,
	 * so deleting "/sdcard/Comics" removes the rows for "/sdcard/Comics/a.jpg" and anything
	 * deeper. A file's row must match exactly.
	 */
	public static void removeMediaEntries(Context context, String path, boolean isDirectory) {

		File dir = new File(path);
		if (dir.exists()) {
			return;
		}

		String[] selectionArgs;
		String selection;
		if (isDirectory) {

			selectionArgs = new String[] { path + File.separator + "%" };
			selection = MediaStore.Images.Media.DATA + " like ?";
		} else {
			selectionArgs = new String[] { path };
			selection = MediaStore.Images.Media.DATA + " = ?";
		}

		ContentResolver downloadContentResolver = context.getContentResolver();
		downloadContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Substring test against every path in the PageCache set: "/a/b" in the set also matches
	 * "/x/a/b/c.jpg". The set is copied into a list on each call.
	 */
	public static boolean matchesExcludedName(String filePath) {
	    HashSet pathSet = PageCache.getInstance().getPathSet();

	    List<String> list = new ArrayList<>(pathSet);

	    for (int i = 0; i < list.size(); i++) {
	        if (filePath.contains(list.get(i)))
	            return true;
	    }

		return false;
	}

	/**
	 * Reports on the handler: 1 when the path exists, 0 when it does not. Local and SAF paths are
	 * answered on the calling thread, SMB and FTP paths on a new thread. An SMB exception sends no
	 * message, and neither does an unknown index type.
	 */
	public static void checkPathExists(Activity activity, final int indexType, final String filePath, final AppContext appContext, final Handler handler) {
		
		if (indexType == 1) {
			if (new File(filePath).exists())
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(0);
		} else if (indexType == 2) {
			
			Thread t = new Thread(new Runnable() {
			    public void run() {
					try {
						SmbFile filepath = new SmbFile(filePath, appContext.getSmb1Context());
						if (filepath.exists())
							handler.sendEmptyMessage(1);
						else
							handler.sendEmptyMessage(0);
					
					} catch (SmbException | MalformedURLException e) {
						e.printStackTrace();
					}
			    }
			});

			t.start();

		} else if (indexType == 5) {
			
			Thread t = new Thread(new Runnable() {
			    public void run() {
					try {
						SmbFile filepath = new SmbFile(filePath, appContext.getSmb2Context());
						if (filepath.exists())
							handler.sendEmptyMessage(1);
						else
							handler.sendEmptyMessage(0);

					} catch (SmbException | MalformedURLException e) {
						e.printStackTrace();
					}
			    }
			});

			t.start();

		} else if (indexType == 3) {

			Thread t = new Thread(new Runnable() {
			    public void run() {
				    FtpClient ftpClient = appContext.getFtpClient();
				    ItemChooser filepath = new ItemChooser(ftpClient, filePath);
				if (filepath.isAccessible())
					handler.sendEmptyMessage(1);
				else
					handler.sendEmptyMessage(0);
			    }
			});

			t.start();

		} else if (indexType == 4) {

			DocumentFile docFile = UriUtils.getDocumentFileForFile(activity, new File(filePath));
			if (docFile == null) {
				handler.sendEmptyMessage(0);
			} else if (!docFile.exists()) {
				handler.sendEmptyMessage(0);
			} else if (docFile.exists()) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Scans fileName/newName as a single file, but only when SafFileOps reports that it exists.
	 */
	public static final void rescanMediaFolder(Context context, String fileName, String newName) {
		SafFileOps origFile = new SafFileOps(context, fileName + File.separator + newName);
		if (origFile.exists()) {
			scanMediaFile(context, origFile.getPath(), false);
		}
	}

	/**
	 * Runs on a new thread, and mkdirs also creates missing parents. Message 0 goes out whether
	 * the folder was made or was already there. An SMB error sends nothing.
	 */
	public static final void createSmb1Folder(String fileName, String newName, CIFSContext smb1Context, Handler handler) {
		
		Thread t = new Thread(new Runnable() {
		    public void run() {
					try {
						SmbFile newFile = new SmbFile(fileName + File.separator + newName, smb1Context);
					if (!newFile.exists())
						newFile.mkdirs();

					handler.sendEmptyMessage(0);

					} catch (MalformedURLException | SmbException e) {
						e.printStackTrace();
					}
		    }
		});

		t.start();
	}
	
	/**
	 * The same folder creation through the SMB2 context.
	 */
	public static final void createSmb2Folder(String fileName, String newName, CIFSContext smb2Context, Handler handler) {
		
		Thread t = new Thread(new Runnable() {
		    public void run() {
					try {
						SmbFile newFile = new SmbFile(fileName + File.separator + newName, smb2Context);
					if (!newFile.exists())
						newFile.mkdirs();

					handler.sendEmptyMessage(0);

					} catch (MalformedURLException | SmbException e) {
						e.printStackTrace();
					}
		    }
		});

		t.start();
	}
	
	/**
	 * Creates fileName over FTP when ItemChooser cannot reach it, holding the shared client.
	 * Message 0 is sent in every case, even after an IOException from makeDirectory.
	 */
	public static final void createRemoteFolder(String fileName, final AppContext appContext, Handler handler) {
		
		Thread t = new Thread(new Runnable() {
		    public void run() {
				FtpClient ftpClient = appContext.getFtpClient();
			    ItemChooser newFile;

				// Holds the shared FTP session, as the list's cover scan does.
				synchronized (ftpClient) {
					newFile = new ItemChooser(ftpClient, fileName);
					if (!newFile.isAccessible())
						try {
							ftpClient.makeDirectory(fileName);
						} catch (IOException e) {
							e.printStackTrace();
						}
				}

				handler.sendEmptyMessage(0);
		    }
		});

		t.start();
	}

	public static final Boolean validateSmb1Folder(final Context c, AppContext appContext, final String path)
	{
		
		SmbFile remoteFile;
		
		if (path == null) {
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886337, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		if (path.equals("smb://")) {
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886337, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		try {
			remoteFile = new SmbFile(path, appContext.getSmb1Context());
		
			if (!remoteFile.canRead()) {
				
				Handler message = new Handler(Looper.getMainLooper());
				message.post(new Runnable() {
		             public void run() {
		                Toast.makeText(c, 2131886325, Toast.LENGTH_SHORT).show();
		            }
		        });

				return false;
			}
		} catch (MalformedURLException | SmbException e) {
			
			e.printStackTrace();
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886325, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		return true;
	}

	/**
	 * The same checks through the SMB2 context.
	 */
	public static final Boolean validateSmb2Folder(final Context c, AppContext appContext, final String path)
	{
		
		SmbFile remoteFile;
		
		if (path == null) {
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886337, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		if (path.equals("smb://")) {
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886337, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		try {
			remoteFile = new SmbFile(path, appContext.getSmb2Context());

		
			if (!remoteFile.canRead()) {
				
				Handler message = new Handler(Looper.getMainLooper());
				message.post(new Runnable() {
		             public void run() {
		                Toast.makeText(c, 2131886325, Toast.LENGTH_SHORT).show();
		            }
		        });

				return false;
			}
		} catch (MalformedURLException | SmbException e) {
			
			e.printStackTrace();
			
			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886325, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		return true;
	}

	/**
	 * Shows its Toasts directly, so, unlike the SMB checks, it must run on a thread with a Looper.
	 * A null path or "/" gives the first message. A document that cannot be resolved, is missing
	 * or is not writable gives the second.
	 */
	public static final Boolean validateSafFolder(Context context, String safFolder)
	{
		if (safFolder == null) {
			
			Toast.makeText(context, 2131886337,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (safFolder.equals("/")) {
			
			Toast.makeText(context, 2131886337,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		File localFile = new File(safFolder);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, localFile);
		
		if (docFile == null) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (!docFile.exists()) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (!docFile.canWrite()) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Beyond existence, canExecute checks that the folder may be entered, and the directory stream
	 * checks that it can really be listed; the stream is closed at once. The failure messages
	 * follow validateSafFolder: the first for null or "/", the second for everything else.
	 */
	public static final Boolean validateLocalFolder(Context context, String localFolder)
	{
		if (localFolder == null) {
			
			Toast.makeText(context, 2131886337,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (localFolder.equals("/")) {
			
			Toast.makeText(context, 2131886337,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		File localFile = new File(localFolder);
		
		if (!localFile.exists()) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (!localFile.canExecute()) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		if (!localFile.isDirectory()) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		try {
			
			Files.newDirectoryStream(localFile.toPath()).close();
		} catch (IOException e) {
			
			Toast.makeText(context, 2131886325,
					Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Only path is null-checked. Reachability is judged on the ItemChooser passed in, so that
	 * object needs to have been built for the same path.
	 */
	public static final Boolean validateRemoteFolder(final Context c, ItemChooser remoteFile, final String path)
	{
		if (path == null) {

			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886337, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}
		
		if (!remoteFile.isAccessible()) {

			Handler message = new Handler(Looper.getMainLooper());
			message.post(new Runnable() {
	             public void run() {
	                Toast.makeText(c, 2131886325, Toast.LENGTH_SHORT).show();
	            }
	        });

			return false;
		}

		return true;
	}

	/**
	 * Volumes from StorageInfoProvider are logged one by one. The LinkedHashSet drops repeats and
	 * keeps the order in which paths were first seen.
	 */
	public static String[] getStorageInfoPaths(Context context) {

		Set<String> results = new LinkedHashSet<>();

		List<String> list = StorageInfoProvider.listVolumes();

		for (int i = 0; i < list.size(); i++) {
			Log.d("debug StorageInfo", list.get(i));
		}

		results.addAll(list);

		return results.toArray(new String[results.size()]);
	}

	public static String[] getStorageRootList(Context context) {
		return getStorageRoots(context);
	}

	/**
	 * App-specific external folders such as /storage/XXXX-XXXX/Android/data/<pkg>/files are cut
	 * back to their volume root, and the primary storage path is left out. Readable entries
	 * directly under /storage are then added, except /storage/enc_emulated. The LinkedHashSet
	 * drops a root found both ways and keeps the first-seen order.
	 */
	private static String[] getStorageRoots(Context context) {

		Set<String> results = new LinkedHashSet<>();
		String primaryStoragePath = Environment.getExternalStorageDirectory().getPath();
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];

			if (dir != null && dir.canRead()) {
				String root = trimToStorageRoot(dir.getPath());
				if (!primaryStoragePath.equals(root)) {
					results.add(root);
				}
			}
		}

		// Also list readable volumes mounted under /storage
		File[] files = new File("/storage").listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				String name = file.getPath();
				// file.list() gives null for a folder that cannot be listed, so a mount that is
				// readable but cannot be listed is skipped as well.
				if (!name.equals("/storage/enc_emulated") && file.canRead() && file.list() != null) {
					results.add(name);
				}
			}
		}

		return results.toArray(new String[results.size()]);
	}

	/**
	 * Keeps everything before the first "/Android": "/storage/emulated/0/Android/data/x" gives
	 * "/storage/emulated/0". index must be above 0, so a path that starts with "/Android", or
	 * lacks it, is returned unchanged.
	 */
	private static String trimToStorageRoot(String path) {
		String pathStub = "/Android";
		int index = path.indexOf(pathStub);
		return (index > 0) ? path.substring(0, index) : path;
	}
	
	/**
	 * Two upper-case hex digits and a space per byte, with the last space trimmed: {0x0A,
	 * (byte)0xFF} gives "0A FF". A negative byte prints as its unsigned value.
	 */
	public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02X ", b));
        return result.toString().trim();
    }

	/**
	 * Character.digit gives -1 for a char that is not a decimal digit. With invalidDigit -1, the
	 * first bad char turns the whole result into an empty array: "12a" gives {}, while "907" gives
	 * {9,0,7}.
	 */
	public static int[] getDigitsFromString(String string, int invalidDigit) {

		int length = string.length();

		int[] retval = new int[length];

		for (int i = 0; i < length; i++) {

			retval[i] = Character.digit(string.charAt(i), 10);

			if (retval[i] == invalidDigit) {
				return new int[0];
			}
		}

		return retval;
	}

	/**
	 * Proves writability by creating and then deleting a probe file named from the current time to
	 * the second. The probe goes in the folder itself or, for a file path, in its parent. Both
	 * steps must succeed. canWrite false, a probe name that already exists, or any exception gives
	 * false.
	 */
	public static boolean isWritableDirectory(String path) {
		try {
			File dir = new File(path);
			if (dir.canWrite()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Long timestamp = System.currentTimeMillis();
				String currentTime = sdf.format(timestamp);

				String temp = dir.isDirectory() ? (path + "/empty_" + currentTime + ".tmp")
						: (dir.getParent() + "/empty_" + currentTime + ".tmp");
				File f = new File(temp);
				boolean isSuccess = f.createNewFile();
				boolean isDelete = f.delete();
				if (isSuccess && isDelete)
					return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Judges by the MIME type that ImageSizeReader reports. GIF, BMP, AVIF and TIFF give false.
	 * PNG and JPEG pass only if canDecodeRegion succeeds, and WebP also fails when it carries a
	 * gain map. Any other non-empty type gives true. A missing type or any exception gives false.
	 * The order of the contains tests decides a type string that holds more than one of these
	 * words.
	 */
	public static boolean isLoadableImage(FileObject docFile) {
		try {
			String mimeType = ImageSizeReader.getImageInfo(docFile).mimeType;

			if (mimeType == null || mimeType.isEmpty()) return false;

			if (mimeType.contains("gif")) return false;
			if (mimeType.contains("bmp")) return false;
			if (mimeType.contains("png")) return canDecodeRegion(docFile);
			if (mimeType.contains("jpeg")) return canDecodeRegion(docFile);
			if (mimeType.contains("webp")) {
				if (ImageSizeReader.hasGainMap(docFile)) return false;
				return canDecodeRegion(docFile);
			}
			if (mimeType.contains("avif")) return false;
			return !mimeType.contains("tiff");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Position of fileName in the share listing, filtered by SmbDirFilter and sorted by
	 * DocumentComparator in mode mSort. The result is 0 when the parent is missing or unreadable,
	 * when fileName is an archive name, when it is not found, or on an SMB error. So 0 cannot tell
	 * the first entry apart from a miss.
	 */
	public static int findSmb1Index(Context context, String parentFile, String fileName, int mSort,
			final AppContext appContext) {
		int startIndex;

		startIndex = 0;

		try {

		SmbFile origFile = new SmbFile(parentFile, appContext.getSmb1Context());

		if (!origFile.exists() || !origFile.canRead()) {
			return startIndex;
		}

		if (FileUtils.isArchiveFile(fileName)) {
			return startIndex;
		}

		SmbFile[] files = origFile.listFiles(new SmbDirFilter());

		Arrays.sort(files, new DocumentComparator(context, mSort));

		long i = 0;
		
		while ((int) i < files.length) {

			if (fileName.equals(files[(int) i].getName())) {
				return (int) i;
			}

			i = i + 1;
		}
		} catch (MalformedURLException | SmbException e) {

			e.printStackTrace();
		}

		return startIndex;
	}

	/**
	 * The same search through the SMB2 context, sorted by EntryComparator instead.
	 */
	public static int findSmb2Index(Context context, String parentFile, String fileName, int mSort,
			final AppContext appContext) {
		int startIndex;

		startIndex = 0;

		try {
		SmbFile origFile = new SmbFile(parentFile, appContext.getSmb2Context());

		if (!origFile.exists() || !origFile.canRead()) {
			return startIndex;
		}

		if (FileUtils.isArchiveFile(fileName)) {
			return startIndex;
		}

		SmbFile[] files = origFile.listFiles(new SmbDirFilter());

		Arrays.sort(files, new EntryComparator(context, mSort));

		long i = 0;
		
		while ((int) i < files.length) {

			if (fileName.equals(files[(int) i].getName())) {
				return (int) i;
			}

			i = i + 1;
		}
		} catch (MalformedURLException | SmbException e) {
			
			e.printStackTrace();
		}

		return startIndex;
	}

	/**
	 * The same search over a local folder, filtered by ImageFileFilter and sorted by
	 * FileComparator. A null parent returns 0.
	 */
	public static int findLocalIndex(Context context, String parentFile, String fileName, int mSort) {
		if (parentFile == null)
			return 0;

		File origFile = new File(parentFile);

		if (!origFile.exists() || !origFile.canRead()) {
			return 0;
		}

		if (FileUtils.isArchiveFile(fileName)) {
			return 0;
		}

		File[] files = origFile.listFiles(new ImageFileFilter());
		Arrays.sort(files, new FileComparator(context, mSort));

		long i = 0;
		
		while ((int) i < files.length) {
			if (fileName.equals(files[(int) i].getName())) {
				return (int) i;
			}

			i = i + 1;
		}

		return 0;
	}

	/**
	 * SAF search: the children come from UriUtils.listChildren and are filtered by
	 * FolderMediaFilter and sorted by FileItemComparator. The same 0-for-miss rule applies.
	 */
	public static int findSafIndex(Context context, String parentFile, String fileName, int mSort) {
		if (parentFile == null)
			return 0;

		File origFile = new File(parentFile);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, origFile);

		if (!docFile.exists() || !docFile.canRead()) {
			return 0;
		}

		if (FileUtils.isArchiveFile(fileName)) {
			return 0;
		}

		FileStatus[] files = UriUtils.listChildren(context, parentFile, docFile.getUri());
		files = new FolderMediaFilter().filter(files);
		Arrays.sort(files, new FileItemComparator(context, mSort));

		long i = 0;
		while ((int) i < files.length) {
			if (fileName.equals(files[(int) i].getName())) {
				return (int) i;
			}

			i = i + 1;
		}

		return 0;
	}

	/**
	 * FTP search: the listing is filtered by FtpDirFilter and sorted by ItemComparator. An
	 * IOException gives 0.
	 */
	public static int findFtpIndex(Context context, String parentFile, String fileName, int mSort, AppContext appContext) {
		int startIndex = 0;
		FtpClient ftpClient = null;
		try {
			ftpClient = appContext.getFtpClient();
			if (FileUtils.isArchiveFile(fileName)) {
				return 0;
			} else {

				FTPFile[] files = ftpClient.listFiles(parentFile, new FtpDirFilter());
				Arrays.sort(files, new ItemComparator(context, mSort));
				
				long i = 0;
				
				while ((int) i < files.length) {
					if (fileName.equals(files[(int) i].getName())) {
						return (int) i;
					}
					i = i + 1;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return startIndex;
	}

	/**
	 * Dispatches on the index type codes. An unknown type gives 0.
	 */
	public static int findItemIndex(Context context, int indexType, String parentFile, String fileName, int mSort, AppContext appContext) {

		if (indexType == 1) {

			return FileUtils.findLocalIndex(context, parentFile, fileName, mSort);
		} else if (indexType == 2) {

			return FileUtils.findSmb1Index(context, parentFile, fileName, mSort, appContext);
		} else if (indexType == 5) {

			return FileUtils.findSmb2Index(context, parentFile, fileName, mSort, appContext);
		} else if (indexType == 3) {

			return FileUtils.findFtpIndex(context, parentFile, fileName, mSort, appContext);
		} else if (indexType == 4) {

			return FileUtils.findSafIndex(context, parentFile, fileName, mSort);
		}

		return 0;
	}

	/**
	 * Exact match against the same PageCache set that matchesExcludedName searches by substring.
	 */
	public static boolean isBookmarked(String location) {
		return PageCache.getInstance().getPathSet().contains(location);
	}

	/**
	 * Where c sits between a and b, as a percent counted down from a. For a=0, b=10, c=2 it gives
	 * (1 - 0.2) * 100 = 80; c equal to a gives 100, and c equal to b gives 0. Values outside the
	 * range go below 0 or above 100. a equal to b divides by zero and gives an infinite or NaN
	 * float.
	 */
	public static float percentOf(float a, float b, float c) {
		return (1.0F - (c - a) / (b - a)) * 100.0F;
	}

	/**
	 * Bounds of the activity's current window, as computed by the Jetpack window library. These
	 * can be smaller than the display in split-screen or free-form modes.
	 */
	public static PageSize getWindowSize(Activity activity) {

		androidx.window.layout.WindowMetrics metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity);
			
		return new PageSize(metrics.getBounds().width(), metrics.getBounds().height());
	}

	public static int getWindowWidth(Activity activity) {
		return getWindowSize(activity).getWidth();
	}
	
	public static int getWindowHeight(Activity activity) {
		return getWindowSize(activity).getHeight();
	}

	/**
	 * From API 30 this is the bounds of the current window from the WindowManager. Older versions
	 * read the real display metrics, which cover the whole display, system bars included.
	 */
	public static PageSize getScreenSize(Context context) {
		
		int width, height;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		if (Build.VERSION.SDK_INT >= 30) {
			
	        WindowMetrics metrics = wm.getCurrentWindowMetrics();
	        width = metrics.getBounds().width();
	        height = metrics.getBounds().height();
	        
	    } else {
	    	
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getRealMetrics(metrics);
			width = metrics.widthPixels;
			height = metrics.heightPixels;
	    }

		return new PageSize((int) width, (int) height);
	}

	/**
	 * mkdirs also makes any missing parents.
	 */
	public static final void createLocalFolder(Context context, String workDir, String fileName) {
		new File(workDir, fileName).mkdirs();
	}

	/** A volume's top folder, such as /storage/emulated/0 or /storage/XXXX-XXXX. */
	public static boolean isRootPath(String path) {
		// Any direct child of /storage counts, so /storage/emulated itself also returns true.
		return path.equals(Environment.getExternalStorageDirectory().getPath())
				|| "/storage".equals(new File(path).getParent());
	}

	/** The list opens at the storage root rather than the last folder (resume type 0). */
	public static boolean isStartAtRoot(Context context) {
		return new SettingsStore(context).getMenuListResumeType() == 0;
	}

	/**
	 * The primary storage root and Downloads match only exactly, while DCIM, Pictures and
	 * Screenshots also match any path beneath them by prefix. Before API 29 there is no
	 * screenshots constant, so a fixed path is used instead.
	 */
	public static boolean isDefaultStorageFolder(String path) {
		String primaryStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dirMemory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		String picturesMemory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		String screenshotsMemory;
		if (Build.VERSION.SDK_INT >= 29) {
			screenshotsMemory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_SCREENSHOTS).getAbsolutePath();
		} else {
			screenshotsMemory = "/storage/emulated/0/Screenshots";
		}
		String downloadsMemory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

		if (path.equals(primaryStoragePath))
			return true;
		else if (path.startsWith(dirMemory))
			return true;
		else if (path.startsWith(picturesMemory))
			return true;
		else if (path.startsWith(screenshotsMemory))
			return true;
		else if (path.equals(downloadsMemory))
			return true;

		return false;
	}

	/**
	 * True only when the calling thread is the main looper's thread.
	 */
	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Builds cacheDir + the name's hashCode + "/" + name + "/", using only the last path element
	 * of mZipFilePath. cacheDir is used as given, so it needs its own trailing separator.
	 */
	public static String buildThumbnailDir(String cacheDir, final String mZipFilePath) {
		String path;
		String contentFileStem;
		try {
			contentFileStem = new File(mZipFilePath).getName();
		} catch (Exception e) {
			e.printStackTrace();
			contentFileStem = "";
		}
		path = cacheDir + String.valueOf( contentFileStem.hashCode() ) + "/" + contentFileStem + "/";
		return path;
	}

	/**
	 * Drops the last extension unless the dot comes first. So "/x/Book.cbz" with 12345 gives the
	 * temp path + "Book_12345.tmp", while ".cache" keeps its whole name. deleteCache finds such
	 * files by their "_12345.tmp" ending.
	 */
	public static String buildTempPath(String fileName, long unique) {
		String tempUrl;
		Context context = AppContextHolder.getContext();
		String baseName = new File( fileName ).getName();
		int dot = baseName.lastIndexOf( "." );
		String stripped = dot > 0 ? baseName.substring( 0, dot ) : baseName;
		tempUrl = PathUtils.getTempPath(context) + stripped + "_" + unique + ".tmp";
		return tempUrl;
	}

	/**
	 * Uses the smallest screen width, which does not change with rotation, against 600 dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Copies the pixels through a heap ByteBuffer of getByteCount bytes into a new bitmap with the
	 * same width, height and config. The rewind puts the buffer back at 0 after copyPixelsToBuffer
	 * has advanced it; without it, copyPixelsFromBuffer would start reading at the end.
	 */
	public static Bitmap copyBitmap(Bitmap bitmap) {
	    Bitmap copiedBitmap;
	    ByteBuffer bb = ByteBuffer.allocate(bitmap.getByteCount());
	    bitmap.copyPixelsToBuffer(bb);
	    bb.rewind();
	    copiedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	    copiedBitmap.copyPixelsFromBuffer(bb);
	    return copiedBitmap;
	}
	
	public static Bitmap newBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}
	
	/**
	 * Bitmap.createBitmap may return the source itself when the rectangle covers all of it. From
	 * API 29 the pixels are copied into a newly created bitmap, so on those versions the result is
	 * always a separate object from the one createBitmap returned.
	 */
	public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
		Bitmap croppedBitmap;
		croppedBitmap = Bitmap.createBitmap(src, x, y, width, height);
		if (Build.VERSION.SDK_INT >= 29) {
		    ByteBuffer bb = ByteBuffer.allocate(croppedBitmap.getByteCount());
		    croppedBitmap.copyPixelsToBuffer(bb);
		    bb.rewind();
		    croppedBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), croppedBitmap.getConfig());
		    croppedBitmap.copyPixelsFromBuffer(bb);
		}
		return croppedBitmap;
	}
	
	/**
	 * The same two steps as cropBitmap, with the matrix and the filter flag applied in the first
	 * createBitmap.
	 */
	public static Bitmap transformBitmap(Bitmap src, int x, int y, int width, int height,
                                             Matrix matrix, boolean filter) {
		Bitmap transformedBitmap;
		transformedBitmap = Bitmap.createBitmap(src, x, y, width, height, matrix, filter);
		if (Build.VERSION.SDK_INT >= 29) {
		    ByteBuffer bb = ByteBuffer.allocate(transformedBitmap.getByteCount());
		    transformedBitmap.copyPixelsToBuffer(bb);
		    bb.rewind();
		    transformedBitmap = Bitmap.createBitmap(transformedBitmap.getWidth(), transformedBitmap.getHeight(), transformedBitmap.getConfig());
		    transformedBitmap.copyPixelsFromBuffer(bb);
		}
		return transformedBitmap;
	}
	
	/**
	 * A new array holding a's bytes followed by b's; neither input is changed.
	 */
	public static byte[] concatBytes(byte[] a, byte[] b) {
	    int aLen = a.length;
	    int bLen = b.length;
	    byte[] c= new byte[aLen+bLen];
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);
	    return c;
	}

	/**
	 * trimCacheToSize uses this to gather subfolder entries; the result is a new array.
	 */
	public static File[] concatFiles(File[] a, File[] b) {
	    int aLen = a.length;
	    int bLen = b.length;
	    File[] c= new File[aLen+bLen];
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);
	    return c;
	}
	
	public static String[] concatStrings(String[] a, String[] b) {
	    int aLen = a.length;
	    int bLen = b.length;
	    String[] c= new String[aLen+bLen];
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);
	    return c;
	}

	/**
	 * The first supported ABI is the one the device prefers.
	 */
	public static String getPrimaryAbi() {
		return Build.SUPPORTED_ABIS[0];
	}

	/**
	 * True only when the preferred ABI is armeabi-v7a. A 64-bit device that also lists it second
	 * gives false.
	 */
	public static boolean isArmV7Device() {
		if (getPrimaryAbi().equals("armeabi-v7a"))
			return true;

		return false;
	}

	/**
	 * Truncates both values to hundredths with floor rather than rounding, so 2.5 and 2.509 both
	 * give 250 and count as equal.
	 */
	public static boolean floatsEqualTo2Dp(float newScale, float f) {
		return Math.floor(newScale * 100) == Math.floor(f * 100);
	}

	/**
	 * Before API 30, or while the app still runs with legacy storage, the WRITE_EXTERNAL_STORAGE
	 * grant decides. Otherwise only all-files access, as Environment.isExternalStorageManager
	 * reports it, counts.
	 */
	public static boolean hasStorageAccess(Context context) {
		if (Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageLegacy()) {
			int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return result == PackageManager.PERMISSION_GRANTED;
		}

		return Environment.isExternalStorageManager();
	}

	/**
	 * Keeps the first path element of the primary storage path: "/storage/emulated/0" splits into
	 * "", "storage", "emulated", "0", which gives "/storage".
	 */
	public static File getExternalRootDir() {
		String str = Environment.getExternalStorageDirectory().getPath();
		String[] tokens = str.split("/");
		String newStr = "/" + tokens[1];
		File externalRootDir = new File(newStr);
		return externalRootDir;
	}

	/**
	 * applyDimension scales by density and the cast truncates: 3 dp at density 2.625 is 7.875, so
	 * 7 px.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP,
	            dp,
	            context.getResources().getDisplayMetrics()
	    );
	}

	/** Whether the activity's window is full screen, as PathUtils.setStatusBar leaves it to hide the bar. */
	public static boolean isStatusBarHidden(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * The same conversion, read from the activity's resources, whose configuration can differ from
	 * the application's.
	 */
	public static int dpToPxFromActivity(Activity activity, int dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				activity.getResources().getDisplayMetrics()
		);
	}

	/**
	 * Divides by density as a float and floors the result: 100 px at density 2.625 is about 38.1,
	 * so 38 dp.
	 */
	public static int pxToDp(Context context, int px) {
		return (int) Math.floor( px / context.getResources().getDisplayMetrics().density );
	}

	/**
	 * Sp values also include the user's font scale, and the float result is not rounded.
	 */
	public static float spToPx(Context context, float spValue) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				spValue,
				context.getResources().getDisplayMetrics()
		);
	}
	
	public static void requestReview(final Activity activity) {
		
        final Y2.c_2 manager = Y2.d_2.a(activity);
        manager.b().g(new t2.h_2() {
            	@Override
            	public void a(Object reviewInfo) {
            		manager.a(activity, (Y2.b_2) reviewInfo);
            	}
        });
	}
	
	/**
	 * Creates missing parent folders, opens the input through a FileObject descriptor, and copies
	 * it with one FileChannel.transferFrom call for the source size. The finally block closes the
	 * FileObject, the streams and the channels whether or not the transfer works. Returns
	 * outputPath on success.
	 */
	public static final String copyFile(String inputPath, String outputPath) {

	    try {

	    	// create the output directory if it doesn't exist
	        File parent = new File(outputPath).getParentFile();
	        if (!parent.exists()) parent.mkdirs();

			FileObject outputFileHeader = new FileObject(inputPath);
			FileInputStream fis;
			try {
				fis = new FileInputStream(outputFileHeader.getFileDescriptor());
			} catch (IOException iofe) {
				throw iofe;
			} catch (Exception e) {
				// The same open-failure details go to Crashlytics; an IOException instead ends in
				// the outer catch and null is returned.
				String inPath = outputFileHeader.getPath() + "/" + outputFileHeader.isContent();
				if (outputFileHeader.isContent()) {
					DocumentFile docFile = DocumentFile.fromSingleUri(AppContextHolder.getContext(), Uri.parse(outputFileHeader.getPath()));
					if (docFile != null)
						inPath += "/" + docFile.canRead() + "/" + docFile.length();
				} else {
					inPath += "/" + new File(outputFileHeader.getPath()).canRead() + "/" + new File(outputFileHeader.getPath()).length();
				}
				FirebaseCrashlytics.getInstance().log("D/FileDescriptor:" + inPath);
				// The rethrown exception is never an IOException, so it leaves copyFile rather
				// than becoming a null result.
				throw e;
			}

			FileChannel src = fis.getChannel();
			FileOutputStream fosTmp = null;
			FileChannel dst = null;
			try {
				fosTmp = new FileOutputStream(outputPath);
				dst = fosTmp.getChannel();
				dst.transferFrom(src, 0, src.size());
			} finally {
				outputFileHeader.close();
				fis.close();
				src.close();
				if (fosTmp != null) fosTmp.close();
				if (dst != null) dst.close();
			}
	    }  catch (IOException fnfe1) {
	    	
	    	fnfe1.printStackTrace();
	    	return null;
	    }
	    
	    return  outputPath;
	}

	/**
	 * True at the first char that isIllegalFileNameChar rejects. "Vol 1: Intro" is refused for its
	 * colon, while "Vol 1 - Intro" passes.
	 */
	public static boolean hasIllegalFileNameChar(String chars) {
	    for (int i = 0; i < chars.length(); i++) {
	        if (isIllegalFileNameChar(chars.charAt(i))) {
	            return true;
	        }
	    }

	    return false;
	}

	/**
	 * Rejects backslash, slash, colon, asterisk, question mark, double quote, less-than,
	 * greater-than and vertical bar. Every other char passes, control chars included.
	 */
	private static boolean isIllegalFileNameChar(char c) {

		if (c == '\\')
			return true;
		if (c == '/')
			return true;
		if (c == ':')
			return true;
		if (c == '*')
			return true;
		if (c == '?')
			return true;
		if (c == '"')
			return true;
		if (c == '<')
			return true;
		if (c == '>')
			return true;
		if (c == '|')
			return true;

		return false;
    }

	/**
	 * Opens a region decoder straight on the file descriptor. A positive outWidth after
	 * decodeRegion counts as success; any exception, such as a format the decoder refuses, counts
	 * as failure. The decoder is recycled and the FileObject closed in finally, so the caller's
	 * FileObject ends up closed whatever the answer.
	 */
	private static boolean canDecodeRegion(FileObject file) {
		BitmapRegionDecoder decoder = null;
		try {
			decoder = BitmapRegionDecoder.newInstance(file.getFileDescriptor(), false);
			// Decode only the bottom-right pixel to check that the decoder can handle the image
			Rect rect = new Rect(decoder.getWidth() - 1, decoder.getHeight() - 1, decoder.getWidth(),
					decoder.getHeight());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			decoder.decodeRegion(rect, options);
			if (options.outWidth > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (decoder != null)
				decoder.recycle();
			try {
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Matches the path's last element against each volume's UUID, so a folder named after a
	 * volume's UUID gets that volume's description. A volume without a UUID never matches, and an
	 * unmatched path gets the fixed English text.
	 */
	public static String getVolumeDescription(Context context, String path) {
		String name = new File(path).getName();
		List<StorageVolume> storageVolumes = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
		for (int i = 0; i < storageVolumes.size(); i++) {
			StorageVolume volume = storageVolumes.get(i);
			if (name.equals(volume.getUuid())) {
				return volume.getDescription(context);
			}
		}
		return "External Memory";
	}

	/**
	 * Short protocol name for the network index types. Local, SAF and any other code return no
	 * name.
	 */
	public static String getProtocolName(int indexType) {
		if (indexType == 2)
			return "smb1";
		if (indexType == 5)
			return "smb2,3";
		if (indexType == 3)
			return "ftp";
		return "";
	}

	/**
	 * Inserts the current time in milliseconds before the last extension, so "Book.cbz" becomes
	 * "Book(<millis>).cbz". A name whose only dot comes first, such as ".hidden", gets the time
	 * appended at the end.
	 */
	public static final String addTimestampToName(String fileName) {
		int dot = fileName.lastIndexOf(".");
		String extension;
		if (dot > 0) {
			extension = fileName.substring(dot);
			fileName = fileName.substring(0, dot);
		} else {
			extension = "";
		}
		return fileName + "(" + System.currentTimeMillis() + ")" + extension;
	}

	/**
	 * On a new thread, renames folder/oldName to folder/newName over FTP while holding the shared
	 * client. Message 0 follows the rename call. When the old path cannot be reached, or anything
	 * throws, no message is sent.
	 */
	public static final void renameFtpItem(final AppContext appContext, final String folder, final String oldName,
			final String newName, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FtpClient ftpClient = appContext.getFtpClient();
					// Holds the shared FTP session, as the list's cover scan does.
					synchronized (ftpClient) {
						ItemChooser file = new ItemChooser(ftpClient, folder + "/" + oldName);
						if (file.isAccessible()) {
							file.renameTo(folder + "/" + newName);
							handler.sendEmptyMessage(0);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Writes isExtChng into the preference file named by the file size, under the same key that
	 * isExtensionChanged reads. apply writes it to disk in the background.
	 */
	public static void setExtensionChanged(Context context, long fileSize) {
		SharedPreferences.Editor editor = context.getSharedPreferences(String.valueOf(fileSize), Context.MODE_PRIVATE).edit();
		editor.putBoolean("isExtChng", true);
		editor.apply();
	}

	/**
	 * False until setExtensionChanged has run for this size.
	 */
	public static boolean isExtensionChanged(Context context, long fileSize) {
		return context.getSharedPreferences(String.valueOf(fileSize), Context.MODE_PRIVATE).getBoolean("isExtChng", false);
	}

	/**
	 * On a new thread, renames through SafFileOps. Only a true result sends message 0, then scans
	 * the old path as a file and the new path with isDirectory set. A failed rename sends nothing.
	 */
	public static final void renameLocalItem(final Context context, final String folder, final String oldName,
			final String newName, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (new SafFileOps(context, folder + "/" + oldName).renameTo(new File(folder + "/" + newName))) {
					handler.sendEmptyMessage(0);
					scanMediaFile(context, folder + "/" + oldName, false);
					scanMediaFile(context, folder + "/" + newName, true);
				}
			}
		}).start();
	}

	/**
	 * Short date and short time, in the default locale's pattern.
	 */
	public static String formatDateTime(long time) {
		Date date = new Date(time);
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/**
	 * The stored server is read on the calling thread, and the database is closed before the probe
	 * starts. server.tag supplies the host, server.mode the port, and pageIndex an index type
	 * code.
	 */
	public static void checkServerReachable(Context context, int serverId, final Handler handler) {
		HostConnectionDao database = HostConnectionDao.open(context, false);
		final Options server = database.getHost(serverId);
		database.close();
		// A missing server sends 0 and no probe thread is started.
		if (server == null) {
			handler.sendEmptyMessage(0);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean reachable = false;
				Socket socket = null;
				try {
					String host = server.tag;
					int port = server.mode;
					// SMB1 servers are probed on the NetBIOS session port, SMB2/3 on the direct SMB port
					if (server.pageIndex == 2 || server.pageIndex == 5) {
						port = server.pageIndex == 5 ? 445 : 139;
					}
					// Anything from the first "/" on is dropped, so a host "nas/comics" probes
					// "nas".
					if (host.contains("/")) {
						host = host.substring(0, host.indexOf("/"));
					}
					// Name lookup sits inside the try, so an unknown host also ends in message 0.
					// A connect that succeeds within 2500 ms sends 1.
					InetAddress address = InetAddress.getByName(host);
					socket = new Socket();
					socket.connect(new InetSocketAddress(address, port), 2500);
					reachable = socket.isConnected();
				} catch (Exception e) {
					e.printStackTrace();
					reachable = false;
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ignored) {
						}
					}
				}
				Log.d("debug reachyn : ", String.valueOf(reachable));
				if (reachable) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * On a new thread, renames folder/oldName over SMB1. Message 0 is sent only after an existing
	 * source has been renamed; nothing is sent when the source is missing or an SMB error occurs.
	 */
	public static final void renameSmb1Item(final String folder, final String oldName, final String newName,
			final CIFSContext smb1Context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SmbFile file = new SmbFile(folder + "/" + oldName, smb1Context);
					if (file.exists()) {
						file.renameTo(new SmbFile(folder + "/" + newName, smb1Context));
						handler.sendEmptyMessage(0);
						return;
					}
				} catch (MalformedURLException | SmbException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The same rename through the SMB2 context.
	 */
	public static final void renameSmb2Item(final String folder, final String oldName, final String newName,
			final CIFSContext smb2Context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SmbFile file = new SmbFile(folder + "/" + oldName, smb2Context);
					if (file.exists()) {
						file.renameTo(new SmbFile(folder + "/" + newName, smb2Context));
						handler.sendEmptyMessage(0);
						return;
					}
				} catch (MalformedURLException | SmbException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Tests containment, not prefix: true when path contains the primary storage path, the app's
	 * data folder (the parent of getFilesDir), or the parent of any external cache folder. Null
	 * cache entries, which stand for unavailable volumes, are skipped.
	 */
	public static boolean isAccessiblePath(Context context, String path) {
		if (path.contains(Environment.getExternalStorageDirectory().getPath()))
			return true;
		if (path.contains(context.getFilesDir().getParent()))
			return true;
		File[] externalCacheDirs = context.getExternalCacheDirs();
		for (int i = 0; i < externalCacheDirs.length; i++) {
			File dir = externalCacheDirs[i];
			if (dir != null && path.contains(dir.getParent()))
				return true;
		}
		return false;
	}

	/**
	 * index is 0-based: index 4 of 10 gives 5 * 100 / 10 = 50, using integer division. A current
	 * position past total gives 0. So total 0 returns 0 for any index from 0 upward before the
	 * division is reached.
	 */
	public static int getProgressPercent(int index, int total) {
		int current = index + 1;
		if (current > total)
			return 0;
		try {
			return current * 100 / total;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Strips everything from the first "/" and tries a TCP connect with a 3000 ms timeout. Any
	 * exception, including an unknown host, gives false.
	 */
	public static boolean isHostReachable(String host, int port) {
		try {
			String hostName = host.contains("/") ? host.substring(0, host.indexOf("/")) : host;
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(hostName, port), 3000);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A file path adds its own size. A folder adds the sizes of all files below it, but not its
	 * own entry. Paths are joined with "/", and an unreachable path adds nothing.
	 */
	public static final void collectFtpFileSizes(Context context, Set sizes, String path, FtpClient ftpClient)
			throws IOException {
		ItemChooser file = new ItemChooser(ftpClient, path);
		if (file.isAccessible()) {
			FTPFile entry = file.getEntry();
			if (!entry.isDirectory()) {
				sizes.add(entry.getSize());
				return;
			}
			FTPFile[] entries = file.listEntries();
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isDirectory()) {
					collectFtpFileSizes(context, sizes, path + "/" + entries[i].getName(), ftpClient);
				} else {
					sizes.add(entries[i].getSize());
				}
			}
		}
	}

	/**
	 * Adds each file size below path and, unlike the FTP walk, also path's own length, even for a
	 * folder. A null listing leaves the loop empty.
	 */
	public static final void collectLocalFileSizes(Context context, Set sizes, String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					collectLocalFileSizes(context, sizes, files[i].getAbsolutePath());
				} else {
					sizes.add(files[i].length());
				}
			}
		}
		sizes.add(file.length());
	}

	/**
	 * SAF form of the size walk: children with isVisible() true are walked as folders, the others
	 * add getSize(), and the document's own length is added last.
	 */
	public static final void collectSafFileSizes(Context context, Set sizes, String path) {
		File file = new File(path);
		DocumentFile docFile = UriUtils.getDocumentFileForFile(context, file);
		if (!docFile.exists()) {
			return;
		}
		if (docFile.isDirectory()) {
			FileStatus[] files = UriUtils.listChildren(context, file.getPath(), docFile.getUri());
			for (int i = 0; i < files.length; i++) {
				if (files[i].isVisible()) {
					collectSafFileSizes(context, sizes, files[i].getPath());
				} else {
					sizes.add(files[i].getSize());
				}
			}
		}
		sizes.add(docFile.length());
	}

	/**
	 * Draws left at the origin and right at x equal to left's width, on a canvas as wide as both
	 * and as tall as the taller one. Then writes a JPEG at quality 100 to outputPath. The strip
	 * below the shorter image is left unpainted, and a write error is printed.
	 */
	public static void combineBitmaps(Bitmap left, Bitmap right, String outputPath) {
		Bitmap combined = newBitmap(left.getWidth() + right.getWidth(),
				left.getHeight() > right.getHeight() ? left.getHeight() : right.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		canvas.drawBitmap(left, 0.0F, 0.0F, null);
		canvas.drawBitmap(right, left.getWidth(), 0.0F, null);
		try {
			FileOutputStream stream = new FileOutputStream(outputPath);
			combined.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final String formatFileSize(Context context, long size) {
		return Formatter.formatShortFileSize(context, size);
	}

	/**
	 * The prompt's confirm callback opens the system folder-tree picker. Its start location is the
	 * root of volumeId, given as the external storage provider's document id "<volumeId>:". The
	 * picker's result goes to launcher.
	 */
	public static void requestVolumeAccess(Activity activity, StoragePrompt prompt, final ActivityResultLauncher launcher,
			final String volumeId) {
		prompt.show(activity, new StoragePrompt.Callback() {
			@Override
			public void onConfirm(int which) {
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
				intent.addFlags(3);
				intent.putExtra("android.provider.extra.INITIAL_URI",
						DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volumeId + ":"));
				launcher.launch(intent);
			}
		});
	}

	/**
	 * Fits width by height inside the box, keeping the aspect ratio and flooring the derived side.
	 * 2000x1000 in 800x800 gives 800x400, and 1000x1500 gives 533x800. Smaller images are scaled
	 * up the same way, so 100x50 becomes 800x400.
	 */
	public static PageSize fitSize(int width, int height, int maxWidth, int maxHeight) {
		float fitWidth = maxWidth;
		float fitHeight = maxHeight;
		float ratio = (float) width / height;
		if (ratio >= fitWidth / fitHeight) {
			fitHeight = (float) Math.floor(fitWidth / ratio);
		} else {
			fitWidth = (float) Math.floor(ratio * fitHeight);
		}
		return new PageSize((int) fitWidth, (int) fitHeight);
	}

	/**
	 * Both sides get a trailing slash before the prefix test, so "/storage/AB" does not claim
	 * "/storage/ABC/x", and a path equal to a root matches it. The root is returned as stored.
	 * With nested roots, the first one in the set's iteration order wins. Returns null when no
	 * root contains path.
	 */
	public static String findRootFor(HashSet roots, String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		String[] rootArray = (String[]) roots.toArray(new String[roots.size()]);
		for (int i = 0; i < rootArray.length; i++) {
			String root = rootArray[i];
			if (!root.endsWith("/")) {
				root = root + "/";
			}
			if (path.startsWith(root)) {
				return rootArray[i];
			}
		}
		return null;
	}

	/**
	 * On API 30 and later without legacy storage, shows a dialog with three choices. The first
	 * picks a folder tree starting at primary storage. The second opens the all-files access page
	 * for this package, falling back to the general page if that launch throws. The third cancels.
	 * Earlier versions, or legacy storage, go straight to the WRITE_EXTERNAL_STORAGE request.
	 */
	public static void requestStoragePermission(final Activity activity, final ActivityResultLauncher treeLauncher,
			final ActivityResultLauncher settingsLauncher, ActivityResultLauncher permissionLauncher) {
		if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageLegacy()) {
			final Runnable openSettings = new Runnable() {
				@Override
				public void run() {
					try {
						Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
						settingsLauncher.launch(intent);
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
						settingsLauncher.launch(intent);
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(activity.getApplicationInfo().icon).setTitle(2131886109).setView(2131492957).setMessage(2131886387)
					.setCancelable(false).setNeutralButton(2131886552, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
					intent.addFlags(3);
					intent.putExtra("android.provider.extra.INITIAL_URI",
							DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:"));
					treeLauncher.launch(intent);
				}
			}).setPositiveButton(2131886261, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openSettings.run();
				}
			}).setNegativeButton(2131886183, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
			return;
		}
		permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Mixes the two fixed colours half and half, with darkMode choosing the first of them. That
	 * mix is then moved toward the third constant by percent / 100: 0 keeps the mix, and 100 gives
	 * the constant alone. LightingColorFilter multiplies each channel by the colour and adds
	 * nothing. When disabled, any filter is cleared.
	 */
	public static void applyTint(ImageView view, boolean enabled, int percent, boolean darkMode) {
		if (enabled) {
			int color = ColorUtils.blendARGB(ColorUtils.blendARGB(darkMode ? 3552822 : 6250335, 14992483, 0.5F),
					16777215, percent / 100.0F);
			view.setColorFilter(new LightingColorFilter(color, 0));
			return;
		}
		view.clearColorFilter();
	}

	// The first byte identifies the container: 'P' zip (1), 'R' rar (2), '%' pdf (3), '7' 7z (4)
	public static void readFtpArchiveType(ComicItem item, FtpClient ftpClient) {
		// Only container items are read. retrieveFileStream opens a data transfer, and one byte is
		// read from it. An empty file leaves the buffer at 0, which matches no code and gives
		// archiveType 0. An IOException leaves archiveType as it was.
		if (item.isContainer) {
			try {
				InputStream stream = ftpClient.retrieveFileStream(item.filePath);
				byte[] bs = new byte[1];
				stream.read(bs);
				byte first = bs[0];
				stream.close();
				// The server's answer to the transfer is read, so the session's next command gets its own.
				ftpClient.completePendingCommand();
				if (first == 80) {
					item.archiveType = 1;
					return;
				}
				if (first == 82) {
					item.archiveType = 2;
					return;
				}
				if (first == 37) {
					item.archiveType = 3;
					return;
				}
				if (first == 55) {
					item.archiveType = 4;
					return;
				}
				item.archiveType = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the code directly: 1 to 4 by the first byte, and 0 for anything else, an empty file,
	 * or a read error.
	 */
	public static int readArchiveType(String path) {
		byte first;
		try {
			FileInputStream stream = new FileInputStream(path);
			byte[] bs = new byte[1];
			stream.read(bs);
			first = bs[0];
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		if (first == 80)
			return 1;
		if (first == 82)
			return 2;
		if (first == 37)
			return 3;
		if (first == 55)
			return 4;
		return 0;
	}

	/**
	 * Unlike the FTP and SMB readers, an unmatched first byte leaves archiveType untouched instead
	 * of setting it to 0.
	 */
	public static void readLocalArchiveType(ComicItem item) {
		if (item.isContainer) {
			try {
				FileInputStream stream = new FileInputStream(item.filePath);
				byte[] bs = new byte[1];
				stream.read(bs);
				byte first = bs[0];
				stream.close();
				if (first == 80) {
					item.archiveType = 1;
					return;
				}
				if (first == 82) {
					item.archiveType = 2;
					return;
				}
				if (first == 37) {
					item.archiveType = 3;
					return;
				}
				if (first == 55) {
					item.archiveType = 4;
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads from item.folder, not filePath, opened through a FileObject descriptor. Failures other
	 * than IOException are logged to Crashlytics with readability and length, then rethrown out of
	 * the method; an IOException is printed. As in readLocalArchiveType, an unmatched byte leaves
	 * archiveType as it was.
	 */
	public static void readContentArchiveType(Context context, ComicItem item) {
		if (item.isContainer) {
			try {
				FileObject fileObject = new FileObject(item.folder);
				FileInputStream stream;
				try {
					stream = new FileInputStream(fileObject.getFileDescriptor());
				} catch (IOException iofe) {
					throw iofe;
				} catch (Exception e) {
					String inPath = fileObject.getPath() + "/" + fileObject.isContent();
					if (fileObject.isContent()) {
						DocumentFile docFile = DocumentFile.fromSingleUri(AppContextHolder.getContext(), Uri.parse(fileObject.getPath()));
						if (docFile != null)
							inPath += "/" + docFile.canRead() + "/" + docFile.length();
					} else {
						inPath += "/" + new File(fileObject.getPath()).canRead() + "/" + new File(fileObject.getPath()).length();
					}
					FirebaseCrashlytics.getInstance().log("D/FileDescriptor:" + inPath);
					throw e;
				}
				byte[] bs = new byte[1];
				stream.read(bs);
				byte first = bs[0];
				stream.close();
				fileObject.close();
				if (first == 80) {
					item.archiveType = 1;
					return;
				}
				if (first == 82) {
					item.archiveType = 2;
					return;
				}
				if (first == 37) {
					item.archiveType = 3;
					return;
				}
				if (first == 55) {
					item.archiveType = 4;
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens an SmbFileInputStream on the given file and reads one byte. An unmatched byte sets
	 * archiveType to 0, and an IOException leaves it unchanged.
	 */
	public static void readSmb1ArchiveType(ComicItem item, SmbFile file) {
		if (item.isContainer) {
			try {
				SmbFileInputStream stream = new SmbFileInputStream(file);
				byte[] bs = new byte[1];
				stream.read(bs);
				byte first = bs[0];
				stream.close();
				if (first == 80) {
					item.archiveType = 1;
					return;
				}
				if (first == 82) {
					item.archiveType = 2;
					return;
				}
				if (first == 37) {
					item.archiveType = 3;
					return;
				}
				if (first == 55) {
					item.archiveType = 4;
					return;
				}
				item.archiveType = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The same one-byte read for a file opened through the SMB2 context.
	 */
	public static void readSmb2ArchiveType(ComicItem item, SmbFile file) {
		if (item.isContainer) {
			try {
				SmbFileInputStream stream = new SmbFileInputStream(file);
				byte[] bs = new byte[1];
				stream.read(bs);
				byte first = bs[0];
				stream.close();
				if (first == 80) {
					item.archiveType = 1;
					return;
				}
				if (first == 82) {
					item.archiveType = 2;
					return;
				}
				if (first == 37) {
					item.archiveType = 3;
					return;
				}
				if (first == 55) {
					item.archiveType = 4;
					return;
				}
				item.archiveType = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
