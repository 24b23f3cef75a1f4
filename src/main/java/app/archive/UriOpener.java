/*
 * Resolves an incoming Uri to a file, turns it into a ComicItem and routes it by archive type. The
 * flow ends either in deliverResult, which fills the stored Intent and passes it to the
 * ResultCallback, or in finishing the activity. The constructor runs all of this through openUri,
 * so the fields must be set before that call. Content Uris first try the MediaStore DATA column
 * and then the descriptor link under /proc/self. Files that cannot be opened directly go through
 * DocumentFile, either in place or as a copy in Downloads.
 */
package app.archive;

import app.dialog.ChoiceDialog;
import app.dialog.ExtractDialog;
import app.pdf.PdfHelper;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.prefs2.FileMetadata;
import app.prefs2.FileStatus;
import app.prefs2.StoragePaths;
import app.reader.PathUtils;
import app.sort.ItemViewParams;

import com.veltazo.comicscreen.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UriOpener {
	/**
	 * Package-visible so that ChoiceListener and RetryOrFinishListener can show toasts on it and
	 * finish it.
	 */
	final Activity activity;
	private Intent intent;
	private ResultCallback callback;

	/**
	 * Only uri is opened; intent just carries the result extras back to the callback.
	 */
	public UriOpener(Activity activity, Intent intent, Uri uri, final ResultCallback callback) {
		this.activity = activity;
		this.intent = intent;
		this.callback = callback;

		openUri(uri);
	}
	private final void openWithChoice(final ComicItem item) {
		final ChoiceDialog.ArchiveCheckCallback dialogCallback = new ChoiceListener(this, item);

		ChoiceDialog.showChoice(item.source, item.filePath, item.folder, item.id, dialogCallback);
	}
	/**
	 * Opens a descriptor on the Uri and reads the /proc/self/fd symlink, which the kernel points
	 * at the backing file. When that path does not exist for this process, a /mnt/user/0 prefix is
	 * replaced with /storage. Example: /mnt/user/0/emulated/0/a.cbz becomes
	 * /storage/emulated/0/a.cbz.
	 */
	private String resolveRealPath(final Uri uri) throws IOException {
		final ContentResolver resolver = activity.getContentResolver();
		final String open_mode = UriUtils.getOpenMode(activity, uri);
		final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, open_mode);
		Path path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getFd()));
		String filePath = String.valueOf(path);

		File file = path.toFile();
		if (!file.exists()) {
			// Convert virtual path to storage path
			if (filePath.startsWith("/mnt/user/0")) {
			    filePath = filePath.replaceFirst("/mnt/user/0", "/storage");
			}
		}
		descriptor.close();

		return filePath;
	}
	/**
	 * Tries each suffix of the decoded path that starts with '/', longest first. Each suffix is
	 * tried as is and then under the external storage directory, and the first readable file wins;
	 * otherwise the result is null. Example: /document/primary/Comics/a.zip tests
	 * /document/primary/Comics/a.zip, /primary/Comics/a.zip, /Comics/a.zip and /a.zip.
	 */
	private String findFallbackPath(final Uri uri) {
		String uriPath = uri.getPath();

		try {
			// Decoding turns escapes such as %20, and '+', back into characters. If it fails, the
			// raw path is searched instead.
			uriPath = URLDecoder.decode(uriPath, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String[] array = uriPath.split("/");
		final int size = array.length;
		int index = 0;
		String origPath = uriPath;

		// Check if a file exists at each position in the Array
		for (int i = 0; i < size; i++) {
			uriPath = origPath;
			index = uriPath.indexOf("/", index);
			if (index == -1) {
			    break;
			}
			uriPath = uriPath.substring(index);
			File file = new File(uriPath);
			if (file.exists() && file.canRead()) {
				return uriPath;
			}
			// Increase the index to continue search from the beginning of the next position
			index += 1;
		}
		// Same search with the external storage directory as prefix
		index = 0;
		for (int i = 0; i < size; i++) {
			uriPath = origPath;
			index = uriPath.indexOf("/", index);
			if (index == -1) {
			    break;
			}
			uriPath = Environment.getExternalStorageDirectory().getPath() + uriPath.substring(index);
			File file = new File(uriPath);
			if (file.exists() && file.canRead()) {
				return uriPath;
			}
			// Increase the index to continue search from the beginning of the next position
			index += 1;
		}
		return null;
	}
	/**
	 * Only constructing the ExtractDialog is needed here; the reference is never read. onError
	 * posts its string resource to the main looper, so the toast appears on the main thread
	 * whichever thread calls it. A native library load failure only shows err_7zip_lib and leaves
	 * the activity open.
	 */
	private void openArchive(ComicItem item) {
		try {
			@SuppressWarnings("unused")
			final ExtractDialog extractDialog = new ExtractDialog(activity, item, new ExtractDialog.ExtractCallback() {
				@Override
			    public void onFinished() {
					deliverResult(item, null);
				}
				@Override
			    public void onCancelled() {
					activity.finish();
			    }
				@Override
			    public void onError(final int res) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
		                @Override
		                public void run() {
			            	Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
		                }
					});
				}
			});
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.err_7zip_lib, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Reads the DATA column of the first row as a path. An IllegalStateException switches to
	 * findFallbackPath, and any other exception gives null. A null from any route makes openUri
	 * try resolveRealPath.
	 */
	private String queryDataPath(final Uri uri) {
		String dataPath = "";

		try {
			String[] array = {MediaStore.Images.Media.DATA};
			try (Cursor cursor = activity.getContentResolver().query(uri, array, null, null, null)) {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				dataPath = cursor.getString(index);
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
			dataPath = findFallbackPath(uri);
		} catch (Exception e) {
			e.printStackTrace();
			dataPath = null;
		}
		return dataPath;
	}
	/**
	 * Lists the parent filtered to this exact path. A file that exists but does not appear in the
	 * listing counts as not listed, and a null listing gives false.
	 */
	private boolean isListedInParent(final File file) {
        final File parent = file.getParentFile();
        final File[] files = parent.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
                if (file.getPath().equals(pathname.getPath())) {
                	return true;
                } else {
                    return false;
                }
			}
        });
        return files != null && files.length != 0;
	}
	/**
	 * Any exception while resolving leaves target null, which ends the activity with a
	 * no_permission toast.
	 */
	private void openUri(final Uri externalUri) {
		boolean fromFile = false;
		File target = null;

		try {
			if (externalUri.getScheme().equals("content")) {
				String data_path = queryDataPath(externalUri);

				if (data_path == null) {
					data_path = resolveRealPath(externalUri);
				}
				target = new File(data_path);

			} else {
				String filePath = externalUri.getPath();
				target = new File(filePath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target == null) {
			Toast.makeText(activity, R.string.no_permission, Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}
		FileMetadata metadata = null;
		// Direct file mode needs read access, write access and presence in the parent listing;
		// anything less goes through DocumentFile.
		if (target.canRead() && target.canWrite() && isListedInParent(target)) {
			metadata = new FileBrowser().fileToItem(activity, target);

		} else {
			// media mode
			DocumentFile fileInfo = UriUtils.getDocumentFileForFile(activity, target);
			// The DocumentFile built from the path is kept only when it is writable; otherwise the
			// original Uri is wrapped. fromFile records which of the two was used and is passed on
			// to mediaToItem.
			if (fileInfo == null || fileInfo.canWrite() == false) {
				// uri mode
				fileInfo = DocumentFile.fromSingleUri(activity, externalUri);
			} else {
				// file mode
				fromFile = true;
			}

			if (fileInfo.length() == 0 || fileInfo.getName() == null) {
				Toast.makeText(activity, R.string.no_permission, Toast.LENGTH_SHORT).show();
				activity.finish();
				return;
			}
			// When the document is unreadable but its Uri still resolves, its bytes are copied
			// into the public Downloads folder under the provider's name, overwriting any file
			// with that name. The copy then becomes the item.
			if (fileInfo.canRead() == false &&
				!UriUtils.isUriBroken(activity, fileInfo.getUri())) {
				InputStream inputStream;
				OutputStream outputStream;

				try {
					String docsPath = Environment.getExternalStoragePublicDirectory
																(Environment.DIRECTORY_DOWNLOADS).getPath();
					// fileInfo.getName() comes from the provider, so the canonical path must stay inside
					// Downloads; a name containing ".." is rejected here.
					File orgFile = new File(docsPath + "/" + fileInfo.getName());
					String basePath = new File(docsPath).getCanonicalPath();
					if (!orgFile.getCanonicalPath().startsWith(basePath + File.separator)) {
						throw new IOException("Invalid file name: " + fileInfo.getName());
					}

					inputStream  = activity.getContentResolver().openInputStream(fileInfo.getUri());
					try {
						outputStream = new FileOutputStream(orgFile);
						try {
							inputStream.transferTo(outputStream);
						} finally {
							outputStream.close();
						}
					} finally {
						inputStream.close();
					}

					metadata = new FileBrowser().fileToItem(activity, orgFile);

				} catch (IOException e) {
					Toast.makeText(activity, R.string.no_permission, Toast.LENGTH_SHORT).show();
					activity.finish();
					return;
				}

			} else {
				FileStatus status = new FileStatus(fileInfo.getUri().toString(),
												target.getPath(),
												fileInfo.getName(),
												fileInfo.length(),
												true,
												fileInfo.lastModified());

				metadata = new FileBrowser().mediaToItem(activity, target.getPath(), status, fromFile);
			}
		}
		if (metadata == null) {
			Toast.makeText(activity, R.string.no_permission, Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}
		SettingsStore settings = new SettingsStore(activity);
		// Both numeric arguments of ItemViewParams are -1. StoragePaths gathers the app's
		// thumbnail, bookmark, unzip and single-file folders for the ComicItem.
		ItemViewParams viewParams = new ItemViewParams(settings, -1, -1);

		final StoragePaths paths = new StoragePaths(PathUtils.getThumbPath(activity),
												PathUtils.getBookmarkPath(activity),
												PathUtils.getUnzipPath(activity),
												PathUtils.getSinglePath(activity));

		final ComicItem item = new ComicItem(metadata, true, activity, viewParams, paths);

		if (item.isContainer == false) {
			item.pageIndex = item.status;
		}
		// Archive type is read only for sources 1 and 4; for any other source, archiveType stays
		// as the ComicItem constructor left it.
		if (item.source == 1) {
			FileUtils.readLocalArchiveType(item);

		} else if (item.source == 4) {
			FileUtils.readContentArchiveType(activity, item);
		}

		Log.e("debug ExtLink", "item.storage: " + item.source);
		Log.e("debug ExtLink", "item.url: " + item.filePath);
		Log.e("debug ExtLink", "item filetype: " + item.type);
		Log.e("debug ExtLink", "item comptype: " + item.archiveType);
		Log.e("debug ExtLink", "item info_page: " + item.pageIndex);
		Log.e("debug ExtLink", "item seq: " + item.status);

		// 3 goes to PdfHelper asynchronously, 2 to openArchive and 4 to ChoiceDialog; every other
		// value delivers at once.
		int arcType = item.archiveType;
		if (arcType == 3) {
			PdfHelper.Callback pdfCallback = new PdfHelper.Callback() {
				@Override
			    public void onSuccess() {
					deliverResult(item, null);
				}
				@Override
			    public void onFailure() {
					activity.finish();
			    }
			};
			PdfHelper.openAsync(activity, item, pdfCallback);

		} else if (arcType == 2) {
			openArchive(item);

		} else if (arcType == 4) {
			openWithChoice(item);

		} else {
			ArrayList<String> singleList = null;

			// For type 4 from source 4 with status -1, the external Uri string goes along as a
			// one-entry list. In every other case singleList stays null.
			if (item.type == 4 && item.source == 4 &&
				item.status == -1) {
				// singlelist
				List<Uri> list = Arrays.asList(externalUri);
				singleList = new ArrayList<String>(list.size());
				for (Uri singleUri : list) {
					singleList.add(singleUri.toString());
				}
			}
			deliverResult(item, singleList);
		}
	}
	/**
	 * ListPosition is always -1 and ListDirItem carries the item, and singleLists is added only
	 * when given. The same Intent is reused, so a later call overwrites the first two extras.
	 */
	final void deliverResult(ComicItem item, ArrayList<String> singleList) {
		intent.putExtra("ListPosition", -1);
		intent.putExtra("ListDirItem", item);

		if (singleList != null) {
			intent.putStringArrayListExtra("singleLists", singleList);
		}
		callback.deliver(intent);
	}
	/**
	 * Receives the filled Intent once per successful open; the caller decides what happens next.
	 */
	public interface ResultCallback {
		void deliver(Intent intent);
	}
}
