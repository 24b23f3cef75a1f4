/*
 * Reads a RAR archive as a series of page images. openSession picks an archive reader for the
 * source kind, lists its headers without directories or "._" files, sorts them, and may set up an
 * executor. startSession queues one extraction job per page index into outputDir and reports to
 * Android Handlers; stopSession extracts on the caller's thread after any queued job. resolveCode
 * and updateEntry get image widths from the extracted file, or from bytes read straight out of the
 * archive. The tasks map and running set are shared by caller and worker threads, and most methods
 * need openSession to have set headers and archive first.
 */
package app.archive;

import app.image.ImageSizeReader;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.rar.CachedRarArchive;
import app.rar.RarArchive;
import app.rar.RarCachedArchive;
import app.rar.RarCachedArchiveV2;
import app.rar.UriRarArchive;
import app.sort.ArchiveEntryComparator;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veltazo.comicscreen.R;
import com.veltazo.compression.ndkrar.FileHeaderN;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.TimeUnit;

public class ArchivePageLoader implements SessionSource {
    /**
     * Null until openSession runs; after that it is filtered and sorted, so every page index
     * passed to startSession, stopSession and resolveCode means a position in this sorted list.
     */
    private ArrayList headers = null;
    private RarArchive archive;
    // source kind given to openSession: 1 local, 2 SMB v1, 3 FTP, 4 content URI, 5 SMB v2/3
    private int source;
    /**
     * Joined to entry names by plain concatenation, so it needs a trailing separator: "/cache" +
     * "a.jpg" gives "/cachea.jpg", not a file inside "/cache".
     */
    private String outputDir;

    /**
     * Supplied by openSession's caller; every extraction attempt adds its index in a finally
     * block, whether or not the extraction worked.
     */
    private Set failedIndexes;
    /**
     * Maps a page index (an autoboxed Integer) to the Future of the latest job queued for it.
     */
    private ConcurrentHashMap tasks = new ConcurrentHashMap();
    // the futures whose job has started and not yet ended
    private final Set running = Collections.newSetFromMap(new ConcurrentHashMap());
    private ExecutorService executor;

    /**
     * Both helpers return a bounds array whose element 0 is the width; callers treat null as width
     * 0.
     */
    private int[] decodeFile(File file) { return ImageSizeReader.getFileBounds(file); }
    private int[] decodeEntry(String outFile, byte[] bytes) {
        return ImageSizeReader.getBoundsFromBytes(outFile, bytes);
    }

    /**
     * Canonical paths resolve ".." and symlinks, so an entry named "../x.jpg" under base
     * "/data/out/" becomes "/data/x.jpg" and fails the prefix test. The trailing separator stops
     * "/data/outer/x" matching base "/data/out". A null or empty outputDir falls back to ".".
     */
    private void checkInsideOutputDir(File file) throws IOException {
        String dir = (outputDir == null || outputDir.isEmpty()) ? "." : outputDir;
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        if (!file.getCanonicalPath().startsWith(base))
            throw new IOException("Entry is outside the output directory: " + file.getPath());
    }

    /**
     * Blocks until each job in the map ends, printing any exception, cancellation included. The
     * values view is weakly consistent, so a job added during the wait may or may not be waited
     * for.
     */
    private void waitForTasks() {
        for (Future task : (Collection<Future>) tasks.values()) {
            try { task.get(); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    public boolean hasEndOfArchive() {
        return archive.hasEndArc();
    }

    /**
     * Type 1, a local file, gets a cached pool so pages extract in parallel; types 2 to 5 get one
     * thread each, so their jobs run one at a time in queue order. Any other type leaves the
     * executor as it was, and the old executor is not shut down when it is replaced.
     */
    public void setExecutorType(int type) {
        if (type == 1) {
            // Daemon threads do not keep the process alive when only extraction work remains.
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });

        } else if (type == 2) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });

        } else if (type == 5) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        } else if (type == 3) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });

        } else if (type == 4) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            });

        }
    }

    @Override
    public int resolveCode(EntryList entryList, int pos) {
        int[] bounds;
        waitForTasks();

        try {
            PropertyBag entry = entryList.get(pos);
            int nRarSubFile = entry.rank;
            String sAbsolutePath = entry.path;
            File file = new File(sAbsolutePath);
            if (file.exists() && file.length() > 0 && file.lastModified() > 0)
                bounds = decodeFile(file);
            else {
                // rank is the header index that findEntry stored, so it indexes the sorted
                // headers.
                FileHeaderN fileHeader = (FileHeaderN) headers.get(nRarSubFile);
                byte[] imgBytes = archive.extractHeaderBytes(fileHeader);
                bounds = decodeEntry(file.getName(), imgBytes);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            bounds = null;
        }

        return bounds != null ? bounds[0] : 0;
    }

    @Override
    public void startSession(final int pos, final Handler progressHandler, final Handler doneHandler,
                             final int spreadIdx, final String imgUrl, final Handler exitHandler) {
        // After close, new requests are dropped and no handler hears about them.
        if (executor.isShutdown())
            return;

        // The new job blocks on the earlier Future for the same index, so jobs for one page run in
        // order even on the cached pool.
        Future previous = null;
        if (tasks.containsKey(pos))
            previous = (Future)tasks.get(pos);

        final Future prevFuture = previous;
        // The Runnable needs its own FutureTask, which is built after it, so a one-element array
        // carries it in; it is filled before execute, so run never sees null.
        final Future[] self = new Future[1];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Marking the job as started tells isConnected to wait for it rather than cancel
                // it.
                running.add(self[0]);
                try {
                    if (prevFuture != null)
                        try { prevFuture.get(); } catch (Exception e) { e.printStackTrace(); }

                    FileHeaderN fileHeader = (FileHeaderN) headers.get(pos);
                    String sAbsolutePath = outputDir + fileHeader.getFileNameAuto();
                    File file = new File(sAbsolutePath);
                    // An escaping name throws here and is caught below, so nothing is written, but
                    // the finally block still reports.
                    checkInsideOutputDir(file);
                    File parentDirFile = file.getParentFile();
                    if (!parentDirFile.exists())
                        parentDirFile.mkdirs();

                    // A non-empty file with a real timestamp counts as already extracted, so a
                    // page queued again is not rewritten.
                    if (!file.exists() || file.length() == 0 || file.lastModified() == 0)
                        archive.extract(fileHeader, sAbsolutePath, true);

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    // Every message is sent even after a failure, so listeners hear of each job
                    // however it ended. exitHandler and progressHandler may be null; doneHandler
                    // may not. progressHandler gets the index in arg1, and doneHandler gets
                    // spreadIdx as "tagNo" plus imgUrl.
                    failedIndexes.add(pos);
                    if (exitHandler != null)
                        exitHandler.sendEmptyMessage(0);

                    if (progressHandler != null) {
                        Message sMsg = progressHandler.obtainMessage(0);
                        sMsg.arg1 = pos;
                        progressHandler.sendMessage(sMsg);
                    }

                    Message msg = doneHandler.obtainMessage(0);
                    Bundle bundle = new Bundle();
                    bundle.putInt("tagNo", spreadIdx);
                    bundle.putString("imgUrl", imgUrl);
                    msg.setData(bundle);
                    doneHandler.sendMessage(msg);
                    running.remove(self[0]);
                    // The entry is removed only while it still holds this job's Future, so a
                    // newer Future stored under the same index stays visible to later waiters.
                    tasks.remove(pos, self[0]);
                }
            }
        };
        // A null result: get only signals that the job has ended.
        FutureTask future = new FutureTask(task, null);
        self[0] = future;
        executor.execute(future);
        // This put happens after execute, so a job that finishes very quickly may run its remove
        // first and leave its own Future behind in the map.
        tasks.put(pos, future);
    }

    @Override
    public int openSession(int type, String rarPath, String rootFile, long crc, String outputPath,
                           String sauth, int option, boolean config, Set failedIndexes) {
        // Type 1 reads a local file, 2 and 5 use cached readers keyed by crc, 3 also takes option,
        // and 4 reads the content URI in rootFile. With no earlier archive, any other type raises
        // a NullPointerException at getFileHeaders, which returns the read error.
        source = type;
        try {
            if (type == 1)
                archive = new RarArchive(new File(rarPath));
            else if (type == 2)
                archive = new RarCachedArchive(rarPath, crc);
            else if (type == 5)
                archive = new RarCachedArchiveV2(rarPath, crc);
            else if (type == 3)
                archive = new CachedRarArchive(rarPath, crc, option);
            else if (type == 4)
            {
                Uri uri = Uri.parse(rootFile);
                archive = new UriRarArchive(rarPath, crc, uri);
            }

            if (type == 2 || type == 5
                    || type == 3 || type == 4) {

                // Only non-local sources run these preparation steps before headers are listed.
                if (!archive.isRarFile())
                    archive.prepare();

                FileHeaderN fileHeader = archive.getInitHeader();
                if (fileHeader != null) {
                    archive.prepareExtract(fileHeader, null);
                }
            }

            headers = archive.getFileHeaders();

            // Remove directories from the list of headers.
            for (int i = headers.size() - 1; i >= 0; i--) {
                // The loop runs from the end, so a removal shifts only elements already visited.
                FileHeaderN fileHeader = (FileHeaderN) headers.get(i);
                if (fileHeader.isDirectory())
                    headers.remove(i);
            }

            // Remove macOS "._" metadata files
            for (int i = headers.size() - 1; i >= 0; i--) {
                FileHeaderN fileHeader = (FileHeaderN) headers.get(i);
                // Only the last path component is tested, so "sub/._a.jpg" is dropped as well.
                if (new File(fileHeader.getFileNameAuto()).getName().startsWith("._"))
                    headers.remove(i);
            }

            // Sorting after filtering fixes the page order and the meaning of every index used
            // later.
            Collections.sort(headers, new ArchiveEntryComparator());
            outputDir = outputPath;

            // With config false, any executor already set is kept.
            if (config)
                setExecutorType(type);

            this.failedIndexes = failedIndexes;

        } catch (NullPointerException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // string resource id of the error message
            return R.string.status_read_error;

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // A missing native library returns the error message id, as other failures do.
            return R.string.status_read_error;
        }

        // 0 means success; any other value is a string resource id. An archive left with no
        // headers after filtering also counts as a read error.
        if (headers.size() == 0)
            return R.string.status_read_error;

        return 0;
    }

    @Override
    public void close() {
        // shutdown lets queued jobs finish, while startSession refuses new ones.
        if (executor != null)
            executor.shutdown();
    }

    @Override
    public boolean isReady() { return true; }

    @Override
    public boolean isConnected() {
        // Always returns true; it blocks only while started jobs remain. For example, a job for
        // page 3 still queued is cancelled and removed, while a running job for page 4 is waited
        // for.
        if (executor == null)
            return true;
        if (executor.isShutdown())
            return true;

        // This iterates the ConcurrentHashMap's key view while removing entries, which the
        // concurrent map permits. A job that has not started is cancelled; one that has started is
        // waited on, so none still extracts once this returns true.
        for (Iterator iter = tasks.keySet().iterator(); iter.hasNext();) {
            int pos = (int)iter.next();
            Future future = (Future)tasks.get(pos);
            if (!running.contains(future)) {
                future.cancel(false);
                tasks.remove(pos);
            }
            else {
                try { future.get(); } catch (CancellationException | InterruptedException | ExecutionException e) { e.printStackTrace(); }
            }
        }
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }
    @Override
    public boolean isEnabled() {
        return true;
    }
    @Override
    public int getState() {
        // The count of headers left after filtering.
        return headers.size();
    }

    @Override
    public void setCharset(String passwd) {
        // The argument is passed on as the archive password.
        archive.setPassword(passwd);
    }

    /** Books on an FTP server are read through its connections, which may have dropped. */
    @Override
    public boolean needsPreparation() {
        return source == 3;
    }

    /**
     * A solid archive on a server can't be read page by page: each page would pull everything
     * before it over the network, so the book is downloaded whole.
     */
    @Override
    public boolean needsDownload() {
        // headers.size() is checked before hasPendingWork, so that method never reads from an
        // empty list.
        return (source == 2 || source == 3 || source == 5) && headers.size() > 0 && hasPendingWork();
    }

    @Override
    public void restartSession(final int pos, final Handler progressHandler, final Handler doneHandler,
                               final int backwardPos, final String imgUrl, final Handler exitHandler) {
        // backwardPos takes the place of spreadIdx, so it reaches doneHandler as "tagNo".
        startSession(pos, progressHandler, doneHandler, backwardPos, imgUrl, exitHandler);
    }

    @Override
    public void updateEntry(EntryList entryList, final int pos, int nLimit, boolean expandable) {
        // Measures widths in a window around pos. With pos 10, nLimit 3 and expandable true,
        // rightLimit is 17 and i runs 7 to 16; a negative pos starts at 0. Indexes outside the
        // list are skipped, and entries with a nonzero width are not measured again. Unlike
        // resolveCode, it does not wait for queued jobs or catch exceptions.
        int nBegin = pos;
        if (pos < 0)
            nBegin = 0;

        int rightLimit = nBegin + nLimit * 2;
        if (expandable)
            rightLimit++;
        int nLastIndex = entryList.size() - 1;

        for (int i = nBegin + (nLimit * -1); i < rightLimit; i++) {
            if (i < 0 || i > nLastIndex)
                continue;

            PropertyBag entry = entryList.get(i);
            if (entry.width == 0) {
                String archivePath = entry.path;
                File file = new File(archivePath);
                int[] bounds;
                if (file.exists() && file.length() > 0 && file.lastModified() > 0)
                    bounds = decodeFile(file);
                else {
                    int nRarSubFile = entry.rank;
                    FileHeaderN fh = (FileHeaderN) headers.get(nRarSubFile);
                    String outFile = fh.getFileNameAuto();
                    byte[] bytes = archive.extractHeaderBytes(fh);
                    bounds = decodeEntry(outFile, bytes);
                }
                int width = bounds != null ? bounds[0] : 0;
                entry.width = width;
            }
        }
    }

    @Override
    public boolean isLocked() {
        // Reports whether the archive uses the RAR 5.0 format.
        return archive.isRar50();
    }

    @Override
    public boolean isRunning() {
        // True when at least one listed entry's name passes the archive-file test.
        int filesCount = 0;
        for (int i = 0; i < headers.size(); i++) {
            FileHeaderN fileHeader = (FileHeaderN) headers.get(i);
            String sTitle = fileHeader.getFileNameAuto();
            if (FileUtils.isArchiveFile(sTitle))
                filesCount++;
        }
        return filesCount > 0;
    }

    @Override
    public EntryList findEntry(String label) {
        // label is not read. code and level are positions in the result, while rank is the header
        // index, so they differ once entries are skipped: with headers [info.txt, p1.jpg], p1.jpg
        // gets code 0 and rank 1. path matches startSession's output path, so the existence tests
        // find extracted files. Width 0 marks the entry as not yet measured.
        EntryList elist = new EntryList();
        int size = headers.size();
        for (int i = 0;i < size; i++) {
            FileHeaderN fileHeader = (FileHeaderN) headers.get(i);
            if (fileHeader.isDirectory())
                continue;

            String sTitle = fileHeader.getFileNameAuto();
            if (!FileUtils.isImageFile(sTitle))
                continue;

            PropertyBag entry = new PropertyBag();
            entry.code = elist.size();
            entry.level = elist.size();
            entry.title = sTitle;
            entry.path = outputDir + sTitle;
            entry.rank = i;
            entry.width = 0;
            entry.height = 0;
            entry.pageCount = -1;
            entry.pageIndex = -1;
            entry.author = "";
            entry.readProgress = -1;
            entry.lastPage = 0;
            File file = new File(sTitle);
            String parentDir = file.getParent();
            // An entry at the archive root has no parent, so its summary is "/".
            if (parentDir == null)
                parentDir = "/";
            entry.summary = parentDir;
            elist.add(entry);
        }
        return elist;
    }

    @Override
    public void stopSession(final int pos, Handler doneHandler) {
        // This waits for a queued job at this index to finish, then extracts on the calling
        // thread. The same file test applies, so a finished file is not written twice.
        if (tasks.containsKey(pos)) {
            Future future = (Future)tasks.get(pos);
            if (future != null)
                try { future.get(); }
                catch (Exception e) { e.printStackTrace(); }
        }

        try {
            // Runs on the calling thread with the same path check and skip test as a queued job.
            // doneHandler may be null here, and it gets the index in arg1 rather than a bundle.
            FileHeaderN fileHeader = (FileHeaderN) headers.get(pos);
            String sAbsolutePath = outputDir + fileHeader.getFileNameAuto();
            File file = new File(sAbsolutePath);
            checkInsideOutputDir(file);
            File parentDirFile = file.getParentFile();
            if (!parentDirFile.exists())
                parentDirFile.mkdirs();

            if (!file.exists() || file.length() == 0 || file.lastModified() == 0)
                archive.extract(fileHeader, sAbsolutePath, true);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            failedIndexes.add(pos);
            if (doneHandler != null) {
                Message sMsg = doneHandler.obtainMessage(0);
                sMsg.arg1 = pos;
                doneHandler.sendMessage(sMsg);
            }
        }
    }

    @Override
    public boolean hasPendingWork() {
        // Reads the solid flag of the second header, or the first when only one exists; an empty
        // list would throw.
        FileHeaderN fileHeader = (headers.size() == 1) ? (FileHeaderN) headers.get(0)
                : (FileHeaderN) headers.get(1);
        return fileHeader.isSolid();
    }

    /**
     * Each cached reader type deletes its own cache; a plain local RarArchive has none to delete.
     */
    public void releaseResources() {
        if (archive instanceof RarCachedArchive)
            ((RarCachedArchive) archive).deleteCache();
        if (archive instanceof RarCachedArchiveV2)
            ((RarCachedArchiveV2) archive).deleteCache();
        if (archive instanceof CachedRarArchive)
            ((CachedRarArchive) archive).deleteCache();
        if (archive instanceof UriRarArchive)
            ((UriRarArchive) archive).deleteCache();
    }

    /**
     * Synchronized on this instance. It extracts the first image header in sorted order to
     * outputPath/sOutputFile and stops. An encrypted entry met before any image ends the call with
     * nothing extracted. Error is caught too, so native library failures do not escape.
     */
    public synchronized void extractCover(String sPath, String outputPath, String sOutputFile, int nSubArchive) {
        try {
            if (headers == null)
                return;

            for (int i = 0; i < headers.size(); i++) {
                FileHeaderN fileHeader = (FileHeaderN) headers.get(i);
                if (fileHeader.isDirectory())
                    continue;
                if (fileHeader.isEncrypted())
                    return;

                String sTitle = fileHeader.getFileNameAuto();
                if (sTitle == null || !FileUtils.isImageFile(sTitle))
                    continue;

                String sAbsolutePath = outputPath + "/" + sOutputFile;
                archive.extract(fileHeader, sAbsolutePath, false);
                return;
            }

        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
