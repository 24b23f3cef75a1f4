/*
 * Prepares a comic archive for reading, and shows a progress dialog only when there is work to do.
 * The constructor checks free space, builds a RarArchive variant chosen by item.source and opens
 * it on a worker thread. The first header then goes back to the main thread for an optional
 * password prompt. prepareExtraction decides whether header caching (prepareExtract) and, for
 * solid archives, a full unpack are needed, then runs them on another worker thread.
 * progressListener is shared by both phases: its cancelled flag stops the unpack loop and
 * suppresses onFinished, and its callbacks post percentages to the two bars.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import app.archive.ColorPickerDialog;
import app.archive.FileUtils;
import app.prefs.ComicItem;
import app.reader.AppContextHolder;
import app.reader.PathUtils;
import app.rar.CachedRarArchive;
import app.rar.RarArchive;
import app.rar.RarCachedArchive;
import app.rar.RarCachedArchiveV2;
import app.rar.ScanListener;
import app.rar.UriRarArchive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ExtractDialog extends AlertDialog.Builder {

	/**
	 * Results come back through this interface. onError and onFinished are called from worker
	 * threads as well as from the main thread.
	 */
	public interface ExtractCallback {
		void onFinished();

		void onCancelled();

		void onError(int errorResId);
	}

	Activity activity;
	final ComicItem item;
	ExtractCallback callback;

	ProgressBar solidProgressBar;
	ProgressBar fileProgressBar;
	TextView titleText;
	TextView percentText;

	AlertDialog progressDialog;
	/**
	 * Shared across both phases. Once onFinish(true) runs, from the Cancel button or when the
	 * progress dialog is dismissed, isCancelled stays true for the rest of this dialog's life.
	 */
	final ScanListener progressListener = new ScanListener() {
		boolean cancelled;

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void onStep(int i, int i2) {
			// i is zero-based, so the current entry counts as done: entry 0 of 4 shows 25 and
			// entry 3 of 4 shows 100.
			final int percent = ((i + 1) * 100) / i2;
			// Posted to the main looper because extractAll calls this from a worker thread, and
			// views may only be touched on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateFileProgress(percent);
				}
			});
		}

		@Override
		public void onFinish(boolean z) {
			cancelled = z;
		}

		@Override
		public void onRange(long j, long j2) {
			// Turns the byte position into a whole percentage, so 512 of 1024 gives 50.
			final int percent = (int) (float) ((j * 100) / j2);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateSolidProgress(percent);
				}
			});
		}
	};

	public ExtractDialog(Activity activity, ComicItem item, ExtractCallback callback) {
		super(activity);

		this.activity = activity;
		this.item = item;
		this.callback = callback;

		initViews(activity);

		setCancelable(true);
		// Cancel marks the listener cancelled before closing, so a running unpack loop stops at
		// its next entry.
		setNegativeButton(R.string.string_36, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				progressListener.onFinish(true);
				dialogInterface.cancel();
			}
		});

		// The builder is not shown here; showProgressDialog creates and shows it only if
		// prepareExtraction finds work to do.
		startExtraction(activity);
	}

	private void startExtraction(Activity activity) {
		// Only sources 2, 5 and 3 check free space first. Sources 1 and 4 go straight to opening.
		boolean needsSpaceCheck = item.source == 2 || item.source == 5 || item.source == 3;
		if (needsSpaceCheck && !PathUtils.hasFreeSpace(item.id)) {
			callback.onError(R.string.string_42);
		} else {
			startExtractThread(activity, createArchive());
		}
	}

	private RarArchive createArchive() {
		if (item.source == 1) {
			return new RarArchive(new File(item.filePath));
		}
		if (item.source == 2) {
			return new RarCachedArchive(item.filePath, item.id);
		}
		if (item.source == 5) {
			return new RarCachedArchiveV2(item.filePath, item.id);
		}
		if (item.source == 3) {
			return new CachedRarArchive(item.filePath, item.id, 1);
		}
		if (item.source == 4) {
			return new UriRarArchive(item.filePath, item.id, Uri.parse(item.folder));
		}
		// For any other source this returns null. getInitHeader then throws inside the worker's
		// try, which reports archive_open_failed.
		return null;
	}

	private void initViews(Activity activity) {
		View inflate = View.inflate(activity, R.layout.dialog_extract, null);
		solidProgressBar = (ProgressBar) inflate.findViewById(R.id.solid_progress);
		fileProgressBar = (ProgressBar) inflate.findViewById(R.id.file_progress);
		titleText = (TextView) inflate.findViewById(R.id.title_text);
		titleText.setText(item.fileName);
		percentText = (TextView) inflate.findViewById(R.id.percent);
		percentText.setText("0 %");
		setView(inflate);
	}

	private void startExtractThread(final Activity activity, final RarArchive rarArchive) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every source except 1 gets prepare() when isRarFile reports false. Source 1 is
				// opened directly from its file.
				if (item.source == 2 || item.source == 5 || item.source == 3 || item.source == 4) {
					if (!rarArchive.isRarFile()) {
						rarArchive.prepare();
					}
				}
				final FileHeaderN initHeader;
				try {
					initHeader = rarArchive.getInitHeader();
				} catch (Exception e) {
					e.printStackTrace();
					callback.onError(R.string.archive_open_failed);
					// For source 3 a failed open also calls FileUtils.setExtensionChanged for this
					// id, both here and when the header comes back null below.
					if (item.source == 3) {
						FileUtils.setExtensionChanged(activity, item.id);
						return;
					}
					return;
				}
				if (initHeader != null) {
					// Continue on the main thread, the password prompt and progress dialog need it
					Handler handler = new Handler(Looper.getMainLooper());
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							checkPasswordThenExtract(activity, rarArchive, initHeader);
						}
					};
					handler.post(runnable);
					return;
				}
				callback.onError(R.string.archive_open_failed);
				if (item.source == 3) {
					FileUtils.setExtensionChanged(activity, item.id);
				}
			}
		}).start();
	}

	/**
	 * Encrypted archives ask for a password first. Confirming continues to prepareExtraction;
	 * cancelling the prompt reports onCancelled and nothing is extracted.
	 */
	final void checkPasswordThenExtract(final Activity activity, final RarArchive rarArchive, final FileHeaderN fileHeaderN) {
		if (fileHeaderN.isEncrypted()) {
			new ColorPickerDialog().showPasswordDialog(activity, item, rarArchive, fileHeaderN, new ColorPickerDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					prepareExtraction(activity, rarArchive, fileHeaderN);
				}

				@Override
				public void onCancel() {
					callback.onCancelled();
				}
			});
		} else {
			prepareExtraction(activity, rarArchive, fileHeaderN);
		}
	}

	private void prepareExtraction(Activity activity, RarArchive rarArchive, FileHeaderN fileHeaderN) {
		// needsExtract is true when headers for this id are not cached yet. Source 1 never needs
		// it.
		boolean needsExtract = false;
		if (item.source == 1) {
			needsExtract = false;
		} else if (item.source == 2) {
			boolean hasCachedHeaders = rarArchive.hasCachedHeaders(item.id);
			needsExtract = !hasCachedHeaders;
		} else if (item.source == 5) {
			boolean hasCachedHeaders = rarArchive.hasCachedHeaders(item.id);
			needsExtract = !hasCachedHeaders;
		} else if (item.source == 3) {
			boolean hasCachedHeaders = rarArchive.hasCachedHeaders(item.id);
			needsExtract = !hasCachedHeaders;
		} else if (item.source == 4) {
			boolean hasCachedHeaders = rarArchive.hasCachedHeaders(item.id);
			needsExtract = !hasCachedHeaders;
		}

		// A solid archive is unpacked in full unless its folder already exists
		boolean hasSolidFolderPath = false;
		if (fileHeaderN.isSolid()) {
			File file = new File(item.folderPath);
			hasSolidFolderPath = !file.exists() || FileUtils.hasZeroTimestamp(file);
		}

		final long headerQuickOpenOffset = fileHeaderN.getHeaderQuickOpenOffset();
		boolean hasHeaderQuickOpenOffset = false;
		// The offset counts only when it is positive and below item.id. Zero, or any value at or
		// above item.id, is ignored.
		if (0 < headerQuickOpenOffset && headerQuickOpenOffset < item.id) {
			hasHeaderQuickOpenOffset = true;
		}

		// This reads as (needsExtract && !hasHeaderQuickOpenOffset) || hasSolidFolderPath.
		// Example: uncached headers with a usable offset on a non-solid archive skip the dialog
		// and call onFinished at once.
		if (needsExtract && !hasHeaderQuickOpenOffset || hasSolidFolderPath) {
			// 8 is View.GONE and 0 is View.VISIBLE. The solid bar shows for header caching and the
			// file bar for a full unpack; a usable offset hides the solid bar again.
			solidProgressBar.setVisibility(8);
			fileProgressBar.setVisibility(8);
			if (needsExtract) {
				solidProgressBar.setVisibility(0);
			}
			if (hasHeaderQuickOpenOffset) {
				solidProgressBar.setVisibility(8);
			}
			if (hasSolidFolderPath) {
				fileProgressBar.setVisibility(0);
			}
			showProgressDialog();
			runExtraction(rarArchive, fileHeaderN, needsExtract, hasSolidFolderPath, hasHeaderQuickOpenOffset);
		} else {
			callback.onFinished();
		}
	}

	private void showProgressDialog() {
		// Created at most once per builder. Dismissing it, including the dismiss in
		// runExtraction's finally block, marks the listener cancelled.
		if (progressDialog == null) {
			progressDialog = create();
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					progressListener.onFinish(true);
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	private void runExtraction(final RarArchive rarArchive, final FileHeaderN fileHeaderN, final boolean needsExtract, final boolean hasSolidFolderPath, final boolean hasHeaderQuickOpenOffset) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs even when only the unpack is needed. A throw here skips extractAll and
					// reports onError.
					rarArchive.prepareExtract(fileHeaderN, progressListener);
					if (hasSolidFolderPath) {
						extractAll(rarArchive);
					}

					// Checked before the finally block's dismiss, which itself sets the cancelled
					// flag, so a finished run still reaches onFinished.
					if (!progressListener.isCancelled()) {
						callback.onFinished();
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.onError(R.string.archive_open_failed);
				} finally {
					progressDialog.dismiss();
				}
			}
		}).start();
	}

	private void updateSolidProgress(int percent) {
		// Only the visible bar updates. Both bars share percentText, so events for a hidden bar
		// leave the label alone.
		if (solidProgressBar.getVisibility() == 0) {
			percentText.setText(String.valueOf(percent) + " %");
			solidProgressBar.setProgress(percent);
		}
	}

	private void updateFileProgress(int percent) {
		if (fileProgressBar.getVisibility() == 0) {
			percentText.setText(String.valueOf(percent) + " %");
			fileProgressBar.setProgress(percent);
		}
	}

	public void extractAll(RarArchive rarArchive) throws IOException {
		// Entries go to a staging folder under the solid path, keyed by id and then by file name.
		// They are moved into place only after a complete pass.
		final String targetPath = PathUtils.getSolidPath(AppContextHolder.getContext()) + item.id + "/" + item.fileName + "/";
		List<FileHeaderN> fileHeaders = rarArchive.getFileHeaders();
		rarArchive.openHandle();
		// Counted before any skip, so it reaches fileHeaders.size() unless cancellation ends the
		// loop early.
		int extractedCount = 0;
		try {
			final String basePath = new File(targetPath).getCanonicalPath();
			for (int i = 0; i < fileHeaders.size() && !progressListener.isCancelled(); i++) {
				extractedCount++;
				progressListener.onStep(i, fileHeaders.size());

				FileHeaderN fileHeaderN = fileHeaders.get(i);
				if (!fileHeaderN.isDirectory()) {
					String fileNameAuto = fileHeaderN.getFileNameAuto();
					// Nested archives and directory entries are not written. Folders come only
					// from the mkdirs call on each file's parent.
					if (!FileUtils.isArchiveFile(fileNameAuto)) {
						File file = new File(targetPath + "/" + fileNameAuto);
						// Entries whose canonical path resolves outside the staging folder, such
						// as names containing "..", are skipped.
						if (!isInsideFolder(basePath, file)) {
							continue;
						}
						File parentFile = file.getParentFile();
						if (!parentFile.exists()) {
							parentFile.mkdirs();
						}
						rarArchive.extractIfMissing(fileHeaderN, file);
					}
				}
			}
			// Only a complete extraction replaces the target folder
			if (extractedCount == fileHeaders.size()) {
				// filesDir is the id folder that holds the staging tree. It replaces the parent of
				// item.folderPath, whose contents are cleared first if it exists.
				File filesDir = new File(targetPath).getParentFile();
				File parentDir = new File(item.folderPath).getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				} else {
					FileUtils.clearFolderContents(parentDir.getPath());
				}
				filesDir.renameTo(parentDir);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O error the whole id staging folder is deleted and the exception rethrown,
			// so runExtraction reports onError.
			File tempDir = new File(targetPath).getParentFile();
			FileUtils.deleteRecursive(tempDir.getPath());
			throw e;
		} finally {
			// The handle opened above is closed on every path, including cancellation.
			rarArchive.close();
		}
	}

	private static boolean isInsideFolder(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		// A separator is appended so that base "/a/b" does not accept "/a/bc/x" as inside.
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
