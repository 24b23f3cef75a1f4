/*
 * Serves the image entries of a zip archive opened from a local file, SMB, FTP or a content URI,
 * by extracting them into a cache directory and measuring their sizes. openSession must run first:
 * it builds the archive over a supplier for the source, filters and sorts the entry list that
 * every tag number and rank indexes, and, with threadFlag set, creates the executor. startSession
 * queues per-entry extractions on the executor, restartSession runs one on a priority thread that
 * queued tasks wait for, and stopSession extracts on the caller's thread. All three report through
 * Handler messages and add the tag to the shared failedIndices set. findEntry turns image entries
 * into PropertyBags pointing into the cache, which resolveCode and updateEntry measure;
 * isConnected and close stop queued work through the futures map and the running set.
 */
package app.archive;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import access.DocumentAccess;
import access.RandomAccessSource;
import access.RandomAccessSupplier;
import access.RarStreamReader;

import archive.cache.ParcelFileSource;
import com.veltazo.comicscreen.R;


import local.FileZipArchive;

import supplied.SuppliedZipArchive;

import zip.ZipArchive;

import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.model.FileHeader;

import net.lingala.zip4j.model.ZipModel;

import net.lingala.zip4j.io.ZipInputStream;

import app.image.ImageSizeReader;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.reader.AppContext;
import app.reader.AppContextHolder;
import app.sort.LabelComparator;

import net.socket.FtpClient;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class ZipImageSource implements SessionSource {
    private ZipArchive archive;
    // source kind given to openSession: 1 local, 2 SMB v1, 3 FTP, 4 content URI, 5 SMB v2/3
    private int source;
	private String cacheDir;
	/**
	 * Set only by restartSession; every startSession task joins it before extracting, so the
	 * priority extraction finishes first.
	 */
	private Thread loaderThread;
	/**
	 * Supplied by the caller in openSession; each finished extraction adds its tag, whether or not
	 * it succeeded.
	 */
	private Set failedIndices;
	/**
	 * Filtered and sorted FileHeaders from openSession; tag numbers and PropertyBag.rank are
	 * indexes into this list, and most methods assume it is non-null.
	 */
	private ArrayList entries = null;
	private ZipModel index = null;
	private ExecutorService executor;
    /**
     * Maps a tag number to the latest FutureTask queued for it by startSession.
     */
    private ConcurrentHashMap futures = new ConcurrentHashMap();
    // the futures whose task has started and not yet ended
    private final Set running = Collections.newSetFromMap(new ConcurrentHashMap());
	private boolean toastShown = false;

	/**
	 * Blocks until every future in the map has completed; failures and cancellations are only
	 * logged. Futures added while this loop runs may or may not be waited on.
	 */
	private void waitForFutures(){
		for(Future future : (Collection<Future>) futures.values()) {
			try {
				future.get();
			} catch(Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Returns true only when dir + name, once canonicalized, lies strictly below the canonical
	 * dir. SmbFile names containing ".." or resolving elsewhere give false, and so does a null
	 * argument or an IOException. An empty dir is resolved against the working directory.
	 */
	private static boolean isInsideDir(String dir, String name) {
		if(dir == null || name == null) return false;
		try {
			File base = new File(dir.isEmpty() ? "." : dir).getCanonicalFile();
			// Plain concatenation means dir must end with a separator: "/cache/" + "a/b.jpg" gives
			// /cache/a/b.jpg, which passes, while "/cache" + "a.jpg" gives /cachea.jpg, which
			// fails the prefix test.
			File target = new File(dir + name).getCanonicalFile();
			String basePath = base.getPath();
			// Appending the separator stops a sibling such as /cache2 from matching the base
			// /cache.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.getPath().startsWith(prefix);
		} catch(IOException e) {
			return false;
		}
	}

	private void extractEntry(FileHeader entry, String cacheDir) throws ZipException {
		// Entries whose names resolve outside the cache directory are skipped silently, so no file
		// is written for them.
		if(!isInsideDir(cacheDir, entry.getFileName())) return;
		File file = new File(cacheDir + entry.getFileName());
		// A cached file of a different length, such as one left partly written, is extracted
		// again.
		if(file.exists() && file.length() == entry.getUncompressedSize()) return;
		archive.extractFile(entry, cacheDir);
	}
	
	private void showInvalidHeaderToast() {
		// The flag is set on the calling thread before a posted toast runs, so later calls return
		// early.
		if(toastShown) return;
		final Context context = AppContextHolder.getContext();
		// Toasts must be shown on the main thread, so off-main callers post the same work to a
		// Handler on the main looper.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, context.getResources().getString(R.string.invalid_local_header), Toast.LENGTH_LONG).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getResources().getString(R.string.invalid_local_header), Toast.LENGTH_LONG).show();
				}
			});
		}
		toastShown = true;
	}

	/**
	 * Measures an entry by reading it in 8192-byte chunks and re-parsing all bytes read so far
	 * after each chunk. Returns null when the stream is empty or fails before the first parse.
	 */
	private int[] decodeEntryStream(ZipArchive archive, FileHeader entry) {
        int[] bounds = null;
        ZipInputStream is = null;
        try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
            is = archive.getInputStream(entry);
            byte[] buffer = new byte[8192];
            int readLen = 0;
            int count = 0;
            // read at most 15 chunks until the image size can be determined
            while ((readLen = is.read(buffer)) != -1) {
                count++;
                out.write(buffer,0,readLen);
                // The whole buffer is copied and parsed again each pass, so the limit of 15 chunks
                // caps the read at 122880 bytes.
                bounds = ImageSizeReader.getBoundsFromBytes(entry.getFileName(), out.toByteArray());
                if(bounds[0] != 0) break;
                if(count >= 15) break;
            }
            is.close(true);
            is = null;
            out.close();
        } catch(ZipException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close(true);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bounds;
    }

    private int[] decodeFile(File file) {
        return ImageSizeReader.getFileBounds(file);
    }

    /**
     * Measures an entry from one buffered stream, giving the reader the uncompressed size; any
     * exception is logged and leaves bounds null.
     */
    private int[] decodeEntryBuffered(ZipArchive archive, FileHeader entry) {
        int[] bounds = null;
        ZipInputStream is = null;
        try {
            is = archive.getInputStream(entry);
            BufferedInputStream bis = new BufferedInputStream(is, 8192);
			bounds = ImageSizeReader.getStreamBounds(entry.getFileName(), entry.getUncompressedSize(), bis);
            is.close(false);
            is = null;
            bis.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close(false);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bounds;
    }
	
	/**
	 * Extracts the first non-directory image entry in the sorted list into dest, using vrpath,
	 * then stops. Does nothing before openSession has set entries; errors are logged.
	 */
	public synchronized void extractFirstImage(String opath, String dest, String vrpath, int opt) {
		try {
			if(entries == null) return;
			for(int i = 0; i < entries.size(); i++) {
				FileHeader entry = (FileHeader) entries.get(i);
				if(entry.isDirectory()) continue;
				String entryName = entry.getFileName();
				if(entryName == null) continue;
				if(!FileUtils.isImageFile(entryName)) continue;
				archive.extractFileAs(entry, dest, null, vrpath);
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * opt 1, 2 and 5 get a fixed pool of max(2, processors) + 1 daemon threads, e.g. 4 processors
	 * give 5 threads and 1 processor gives 3. opt 3 and 4 get a single daemon thread. Any other
	 * value leaves executor unchanged.
	 */
	public void setupExecutor(final int opt) {
		int num = Runtime.getRuntime().availableProcessors();
		if(num < 2) num = 2;
		if(opt == 1) {
			executor = Executors.newFixedThreadPool(num + 1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r){
					Thread thread = new Thread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		} else if(opt == 2) {
			executor = Executors.newFixedThreadPool(num + 1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r){
					Thread thread = new Thread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		} else if(opt == 5) {
			executor = Executors.newFixedThreadPool(num + 1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r){
					Thread thread = new Thread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		} else if(opt == 3) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r){
					Thread thread = new Thread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		} else if(opt == 4) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r){
					Thread thread = new Thread(r);
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}
	
    @Override
    public int resolveCode(EntryList list, int tagNo) {
		// Waiting for every queued extraction first means a cached file, if any, is complete
		// before it is measured.
		waitForFutures();
		PropertyBag propertyBag = list.get(tagNo);
        String filePath = propertyBag.path;
		File file = new File(filePath);
		int[] bounds;
        // Three steps are tried in order: the cached file or a buffered read of the entry, then
        // the chunked stream read, then extracting the entry to the cache and reading the file. A
        // step is retried only while bounds is null or bounds[1] is -1 or 18189.
        if(file.exists() && file.length() > 0) {
			bounds = decodeFile(file);
        } else {
			bounds = decodeEntryBuffered(archive, (FileHeader) entries.get(propertyBag.rank));
        }
        if(bounds == null || bounds[1] == -1 || bounds[1] == 18189) {
			bounds = decodeEntryStream(archive, (FileHeader) entries.get(propertyBag.rank));
        }
		if(bounds == null || bounds[1] == -1 || bounds[1] == 18189) {
			try {
            	extractEntry((FileHeader) entries.get(propertyBag.rank), cacheDir);
            	bounds = decodeFile(file);
			} catch(Exception e) {
				e.printStackTrace();
            }
        }
		// Returns bounds[0], or 0 when every step failed.
		int width = bounds != null ? bounds[0] : 0;
		return width;
    }
	
	@Override
	public void startSession(final int tagNo, final Handler progressHandler, final Handler handler, final int arcTagNo, final String filePath, final Handler imageCountHandler) {
		// Requires an executor from setupExecutor; once close has shut it down, nothing is queued.
		if(executor.isShutdown()) return;
		final Future future;
		// A previous future for the same tag is captured so the new task waits for it and two
		// tasks never extract the same entry at once.
		if(futures.containsKey(tagNo)) {
			future = (Future) futures.get(tagNo);
		} else {
			future = null;
		}
		// The one-element array lets the runnable refer to its own FutureTask, which is assigned
		// before execute so running.add never sees null.
		final Future[] self = new Future[1];
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				Message message;
				Bundle bundle;
				running.add(self[0]);
				try {
					if(loaderThread != null) loaderThread.join();
					if(future != null) {
						try {
							future.get();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//call extract proc
					FileHeader entry = (FileHeader) entries.get(tagNo);
					extractEntry(entry, cacheDir);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The finally block always sends the notifications: an empty message 0 to
					// imageCountHandler, message 0 with arg1 = tagNo to progressHandler, and
					// message 0 with tagNo = arcTagNo and imgUrl = filePath to handler.
					failedIndices.add(tagNo);
					if(imageCountHandler != null) imageCountHandler.sendEmptyMessage(0);
					if(progressHandler != null) {
						Message messages = progressHandler.obtainMessage(0);
						messages.arg1 = tagNo;
						progressHandler.sendMessage(messages);
					}
					message = handler.obtainMessage(0);
					bundle = new Bundle();
					bundle.putInt("tagNo", arcTagNo);
					bundle.putString("imgUrl", filePath);
					message.setData(bundle);
					handler.sendMessage(message);
					running.remove(self[0]);
					// The two-argument remove drops the entry only if it still maps to this task,
					// so a newer task queued for the same tag stays in the map.
					futures.remove(tagNo, self[0]);
				}
			}
		};
		// The future is stored only after execute, so the running task may call remove before this
		// put. In that case a completed future stays in the map.
		FutureTask task = new FutureTask(runnable, null);
		self[0] = task;
		executor.execute(task);
		futures.put(tagNo, task);
    }

    @Override
    public int openSession(int opt, final String filePath, final String uriPath, final long fileSize, String cacheDir, final String pwd, final int encoding, boolean threadFlag, Set failedIndices) {
        // Kept so needsPreparation can report FTP sources.
        source = opt;
        try {
            if(opt == 1) {
                archive = new FileZipArchive(filePath);
            } else if(opt == 2) {
				final AppContext appContext = AppContext.getInstance();
				RandomAccessSupplier supplier = new RandomAccessSupplier(){
					@Override
					public RandomAccessSource open(){
						try {
							// Each open call builds a new read-only SMB source; a bad URL or SMB
							// error yields null.
							return new DocumentAccess(new SmbFile(filePath, appContext.getSmb1Context()), "r");
						} catch(MalformedURLException|SmbException e) {
							e.printStackTrace();
							return null;
						}
					}
				};
                archive = new SuppliedZipArchive(filePath, supplier);
            } else if(opt == 5) {
				final AppContext appContext = AppContext.getInstance();
				RandomAccessSupplier supplier = new RandomAccessSupplier(){
					@Override
					public RandomAccessSource open(){
						try {
							return new DocumentAccess(new SmbFile(filePath, appContext.getSmb2Context()), "r");
						} catch(MalformedURLException|SmbException e) {
							e.printStackTrace();
							return null;
						}
					}
				};
                archive = new SuppliedZipArchive(filePath, supplier);
            } else if(opt == 3) {
				// The FTP reader is cached across open calls and rebuilt only when absent or
				// closed; encoding 0 picks the primary client, any other value the secondary one.
				RandomAccessSupplier supplier = new RandomAccessSupplier(){
					RarStreamReader reader;
					
					private void openReader(){
						AppContext appContext = AppContext.getInstance();
						FtpClient client = encoding == 0 ? appContext.getFtpClient() : appContext.getSecondaryFtpClient();
						int dataLength = appContext.getFtpBlockSize();
						reader = new RarStreamReader(client, filePath, fileSize, dataLength);
					}
					
					@Override
					public RandomAccessSource open(){
						if(reader == null || !reader.isOpen()) openReader();
						return reader;
					}
				};
                archive = new SuppliedZipArchive(filePath, supplier);
            } else if(opt == 4) {
				final Uri uri = Uri.parse(uriPath);
				RandomAccessSupplier supplier = new RandomAccessSupplier(){
					@Override
					public RandomAccessSource open(){
						// A new source over the content URI is created on every open call.
						return new ParcelFileSource(uri);
					}
				};
                archive = new SuppliedZipArchive(filePath, supplier);
            }
            // If opt matched no branch and archive is still null, this throws NullPointerException
            // and the method returns msg_cant_open_zip_file.
            archive.setPassword(pwd);
            entries = archive.getEntries();
            // Both filters walk backwards so removing an element does not shift the indexes still
            // to be visited.
            for(int i = entries.size() - 1; i >= 0; i--) {
                if(((FileHeader) entries.get(i)).isDirectory()) entries.remove(i);
            }
            for(int i = entries.size() - 1; i >= 0; i--) {
                FileHeader entry = (FileHeader) entries.get(i);
                File entryFile = new File(entry.getFileName());
                // Entries whose last path segment starts with "._" are dropped, e.g.
                // "dir/._a.jpg", while "._dir/a.jpg" is kept.
                if(entryFile.getName().startsWith("._")) entries.remove(i);
            }
            // Sorting fixes the order that every tag number and rank refers to, so entries must
            // not be reordered afterwards.
            Collections.sort(entries, new LabelComparator());
            index = archive.getIndex();
			this.cacheDir = cacheDir;
			if(threadFlag) {
				setupExecutor(opt);
			}
			this.failedIndices = failedIndices;
            // Returns 0 on success, otherwise a string resource id describing the failure.
            return 0;
        } catch (ZipException e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            // That exact message picks the invalid-zip text; any other failure gives the generic
            // cannot-open text.
            if(errorMsg != null && errorMsg.equals("zip headers not found. probably not a zip file")) {
                return R.string.msg_invalid_zip_file;
            }
			return R.string.msg_cant_open_zip_file;
		} catch (NullPointerException e) {
			 e.printStackTrace();
			 String errorMsg = e.getMessage();
			 if(errorMsg != null && errorMsg.equals("zip headers not found. probably not a zip file")) {
				 return R.string.msg_invalid_zip_file;
			 }
			 return R.string.msg_cant_open_zip_file;
		}
    }

    @Override
    public void close() {
        // shutdown lets queued tasks finish but refuses new ones, after which startSession and
        // isConnected return early.
        if(executor != null) executor.shutdown();
    }

    @Override
    public boolean isReady() {
        // Reads the first min(3, size) entries to their end, e.g. 2 entries are both read and an
        // empty list returns true at once; any read error returns false.
        int len = 3;
        if(entries.size() <= 3) len = entries.size();
        for(int i = 0; i < len; i++) {
            FileHeader entry = (FileHeader) entries.get(i);
            InputStream is = null;
            try {
				is = archive.getInputStream(entry);
				byte[] buffer = new byte[1024];
                while(is.read(buffer) != -1) {}
                is.close();
                is = null;
            } catch(ZipException e) {
                e.printStackTrace();
                return false;
            } catch(IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return true;
    }

    @Override
    public boolean isConnected() {
        // This returns true when there is nothing to stop. Otherwise a future whose task has not
        // started is cancelled, and one that has started is waited on, so none still extracts
        // once this returns true.
        if(executor == null) return true;
        if(executor.isShutdown()) return true;
        // ConcurrentHashMap iterators tolerate removal during iteration. A completed future that
        // is no longer running is also removed here; cancelling it has no effect.
        for(Iterator iterator = futures.keySet().iterator(); iterator.hasNext(); ) {
            Integer key = (Integer)iterator.next();
            int tag = key.intValue();
            Future future = (Future)futures.get(key);
            if(!running.contains(future)) {
                future.cancel(false);
                futures.remove(key);
            } else {
                try {
                    future.get();
                } catch(CancellationException ex) {
                    ex.printStackTrace();
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                } catch(ExecutionException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean isBusy() {
        boolean busy;
		try {
			// A ZipException is reported as not busy.
			busy = archive.isBusy();
        } catch(ZipException e) {
            e.printStackTrace();
            busy = false;
        }
        return busy;
    }

    @Override
    public boolean isEnabled() {
        return archive.isEnabled();
    }

	@Override
	public boolean hasPendingWork() {
		return false;
	}

	/** Books on an FTP server are read through its connections, which may have dropped. */
	@Override
	public boolean needsPreparation() {
		return source == 3;
	}

	/** Every source is read in place, a server's through its supplier. */
	@Override
	public boolean needsDownload() {
		return false;
	}

    @Override
    public int getState() {
        // Returns the number of entries left after openSession filtered out directories and "._"
        // names.
        return entries.size();
    }

    @Override
    public void setCharset(String label) {
        try {
            // Errors from the archive are only logged, leaving the previous label in effect.
            archive.setLabel(label);
        } catch(ZipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restartSession(final int tagNo, final Handler progressHandler, final Handler handler, final int arcTagNo, final String filePath, final Handler imageCountHandler) {
        // The thread is stored before it starts, so startSession tasks started after this call
        // join it. A second call replaces the field, and later tasks join only the newest thread.
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileHeader entry = (FileHeader) entries.get(tagNo);
                    extractEntry(entry, cacheDir);
                } catch(ZipException ze) {
                    ze.printStackTrace();
                } finally {
					// Sends the same notifications as a startSession task, whether extraction
					// failed or not.
					failedIndices.add(tagNo);
					if(imageCountHandler != null) imageCountHandler.sendEmptyMessage(0);
					if(progressHandler != null) {
						Message messages = progressHandler.obtainMessage(0);
						messages.arg1 = tagNo;
						progressHandler.sendMessage(messages);
					}
                    Message message = handler.obtainMessage(0);
					Bundle bundle = new Bundle();
					bundle.putInt("tagNo", arcTagNo);
					bundle.putString("imgUrl", filePath);
					message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        });
        loaderThread.setDaemon(true);
        loaderThread.setPriority(Thread.MAX_PRIORITY);
        loaderThread.start();
    }
	
	@Override
	public void updateEntry(EntryList entryList, int selected, int preCount, boolean opt) {
		// Entries from selected - preCount up to but excluding selected + 2 * preCount + add are
		// visited, e.g. selected 10, preCount 2, opt true visits 8 to 14; indexes outside the list
		// are skipped.
		if(selected < 0) selected = 0;
		int add = 0;
		if(opt) add = 1;
		for(int i = (preCount * -1) + selected; i < selected + (preCount * 2) + add; i++){
			if(i < 0 || i > entryList.size() - 1) continue;
			PropertyBag propertyBag = entryList.get(i);
			// Only entries whose width is still 0 are measured, using the same three-step fallback
			// as resolveCode but without waiting for queued extractions.
			if(propertyBag.width == 0) {
				int[] bounds;
				File file = new File(propertyBag.path);
				if(file.exists() && file.length() > 0) {
					bounds = decodeFile(file);
				} else {
					bounds = decodeEntryBuffered(archive, (FileHeader) entries.get(propertyBag.rank));
				}
				if(bounds == null || bounds[1] == -1 || bounds[1] == 18189) {
					bounds = decodeEntryStream(archive, (FileHeader) entries.get(propertyBag.rank));
				}
				if(bounds == null || bounds[1] == -1 || bounds[1] == 18189) {
					try {
						extractEntry((FileHeader) entries.get(propertyBag.rank), cacheDir);
						bounds = decodeFile(file);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				int width = bounds != null ? bounds[0] : 0;
				propertyBag.width = width;
			}
		}
	}
	
	@Override
	public boolean isLocked() {
		return false;
	}
	
	@Override
	public boolean isRunning() {
		// Returns true when at least one entry name is an archive file.
		int cnt = 0;
		int len = entries.size();
		for(int i = 0; i < len; i++) {
			if(FileUtils.isArchiveFile(((FileHeader) entries.get(i)).getFileName())) cnt++;
		}
		return cnt > 0;
	}
	
	@Override
	public EntryList findEntry(String entry) {
		EntryList entryList = new EntryList();
		int len = entries.size();
		for(int i = 0; i < len; i++) {
			FileHeader label = (FileHeader) entries.get(i);
			if(label.isDirectory()) continue;
			String entryName = label.getFileName();
			if(!FileUtils.isImageFile(entryName)) continue;
			// Entries whose names would resolve outside the cache directory are left out, so every
			// returned path can be extracted by extractEntry.
			if(!isInsideDir(cacheDir, entryName)) continue;
			PropertyBag propertyBag = new PropertyBag();
			// code and level are positions in the returned list, while rank is the index into
			// entries. With entries [a.txt, b.jpg], b.jpg gets code 0 and rank 1.
			propertyBag.code = entryList.size();
			propertyBag.level = entryList.size();
			propertyBag.title = entryName;
			// The same path that extractEntry checks and extracts to, so resolveCode and
			// updateEntry find the cached file there.
			propertyBag.path = cacheDir + entryName;
			propertyBag.rank = i;
			propertyBag.width = 0;
			propertyBag.height = 0;
			propertyBag.pageCount = -1;
			propertyBag.pageIndex = -1;
			propertyBag.author = "";
			propertyBag.readProgress = -1;
			propertyBag.lastPage = 0;
			File entryFile = new File(entryName);
            String dirName = entryFile.getParent();
			// Top-level names have no parent, so their summary is "/".
			if(dirName == null) dirName = "/";
			propertyBag.summary = dirName;
			entryList.add(propertyBag);
		}
		return entryList;
	}


    /**
     * Runs on the caller's thread and blocks until any queued extraction for the tag has finished
     * and this extraction has ended.
     */
    @Override
    public void stopSession(int tagNo, Handler handler) {
        //wait until the extraction is complete
        if(futures.containsKey(tagNo)) {
			Future future = (Future) futures.get(tagNo);
			if(future != null) {
				try {
					// A pending extraction is awaited before extraction is attempted here.
					// extractEntry returns early once the full-size file is in place.
					future.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        try {
            FileHeader entry = (FileHeader) entries.get(tagNo);
            extractEntry(entry, cacheDir);
        } catch(ZipException e) {
			String errorMsg = e.getMessage();
			// Only an "invalid local header" failure shows a toast; other ZipExceptions are just
			// logged.
			if(errorMsg != null && errorMsg.contains("invalid local header")) showInvalidHeaderToast();
            e.printStackTrace();
        } finally {
			// The tag is added and message 0 with arg1 = tagNo is sent even when extraction
			// failed.
			failedIndices.add(tagNo);
            if(handler != null) {
				Message messages = handler.obtainMessage(0);
				messages.arg1 = tagNo;
				handler.sendMessage(messages);
			}
        }
    }

}
