/*
 * Opens an archive from a local file, SMB, FTP or a content URI, keeps its file entries (minus
 * "._" names) sorted by PathComparator, and extracts single entries into a cache folder on disk.
 * openSession must run first: it fills the entries that positions and ranks index, stores the
 * cache prefix and the caller's completed set, and creates the executor when scalable is set.
 * startSession queues extractions in the tasks map keyed by position, and stopSession extracts on
 * the calling thread. findEntry lists the images with their cache paths, and resolveCode and
 * updateEntry read widths from the cached file or from the entry bytes.
 */
package app.archive;

import jcifs.smb.SmbFile;

import app.sort.PathComparator;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import exception.PhotoException;
import app.image.ImageSizeReader;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.prefs2.ItemChooser;
import app.reader.AppContext;
import com.github.junrar.rarfile.FileHeader;
import com.veltazo.comicscreen.R;
import archive.cache.CachedArchive;
import net.socket.FtpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

public class ThumbnailLoader implements SessionSource {

  private CachedArchive source;
  /**
   * Set by openSession; a position or a PropertyBag rank is an index into this list, so its order
   * must not change after opening.
   */
  private ArrayList<FileHeader> entries = null;
  /**
   * Joined directly to entry names with no separator added, so a folder prefix needs its trailing
   * separator.
   */
  private String cachePath;
  /**
   * Maps a boxed position to the Future of the latest extraction queued for it; a finished task
   * removes only its own mapping.
   */
  private ConcurrentHashMap tasks = new ConcurrentHashMap();
  private ExecutorService executor;
  /**
   * Caller-owned; each extraction attempt adds its position when it ends, whether it wrote the
   * file or failed.
   */
  private Set completed;

  /**
   * Picks the reader by the case-sensitive ".avif" suffix and sends every other name to
   * getTiffBounds; callers treat null as unknown size.
   */
  private int[] decodeBytes(String fileName, byte[] bytes) {
    int[] imgSize;
    if (fileName.endsWith(".avif")) {
      imgSize = ImageSizeReader.getBoundsFromBytes(fileName, bytes);
    } else {
      imgSize = ImageSizeReader.getTiffBounds(bytes);
    }
    return imgSize;
  }

  private int[] decodeFile(File thumbFile) {
    return ImageSizeReader.getFileBounds(thumbFile);
  }

  /**
   * Rejects a target whose canonical path lies outside the canonical cache folder. With cachePath
   * "/c/cache/", "/c/cache/../x.jpg" resolves to "/c/x.jpg", fails the prefix test and throws.
   */
  private void checkInCache(File target) throws IOException {
    String prefix = cachePath == null ? "" : cachePath;
    String base = new File(prefix.isEmpty() ? "." : prefix).getCanonicalPath();
    String path = target.getCanonicalPath();
    // The separator is appended only when the prefix names a folder, so "/c/cache/" won't match
    // "/c/cache2/a.jpg". A prefix "/c/cache" gives targets like "/c/cacheimg.jpg", which still
    // pass against base "/c/cache".
    if (prefix.isEmpty() || prefix.endsWith("/") || prefix.endsWith(File.separator)) {
      if (!base.endsWith(File.separator)) base = base + File.separator;
    }
    if (!path.startsWith(base)) {
      throw new IOException("Entry outside cache folder: " + target.getPath());
    }
  }

  /**
   * Blocks until every Future now in the map has finished, printing and ignoring failures, so
   * readers see files that queued extractions were writing.
   */
  private void waitForTasks() {
    for (Future task : (Collection<Future>) tasks.values()) {
      try {
        task.get();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Width of the item at position: from the cached file when it exists with nonzero length and
   * timestamp, otherwise from the entry bytes found through its rank. A caught error or null
   * bounds gives 0.
   */
  @Override
  public int resolveCode(EntryList entryList, int position) {
    waitForTasks();
    PropertyBag pb;
    int[] imgSize;
    try {
      pb = entryList.get(position);
      int arrayPosition = pb.rank;
      String thumbPath = pb.path;
      File thumbFile = new File(thumbPath);
      if (thumbFile.exists() && thumbFile.length() > 0 && thumbFile.lastModified() > 0) {
        imgSize = decodeFile(thumbFile);
      } else {
        byte[] bytes = source.readBytes(entries.get(arrayPosition));
        imgSize = decodeBytes(entries.get(arrayPosition).getFileName(), bytes);
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
      imgSize = null;
    } catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      imgSize = null;
    } catch (PhotoException e) {
      e.printStackTrace();
      imgSize = null;
    } catch (IOException e) {
      e.printStackTrace();
      imgSize = null;
    }

    return (imgSize != null) ? imgSize[0] : 0;
  }

  @Override
  public void setCharset(final String imageSource) {

  }

  @Override
  public boolean needsPreparation() {
    return false;
  }

  @Override
  public boolean needsDownload() {
    return false;
  }

  /**
   * When the extraction ends, messages pstopHandler, then startHandler with arg1 set to position,
   * then stopHandler with tagNo and imgUrl in its Bundle; stopHandler is messaged unconditionally,
   * the others only when non-null.
   */
  @Override
  public void startSession(final int position, final Handler startHandler, final Handler stopHandler, final int tagNo,
                           final String swipeNumberString, final Handler pstopHandler) {
    // After close has shut the executor down, nothing is queued and no handler is messaged.
    if (executor.isShutdown()) return;

    Future newTask = null;
    // A task already stored for this position is captured so the new one writes only after it has
    // ended.
    final Future existing = tasks.containsKey(position) ? (Future) tasks.get(position) : null;
    // The runnable needs its own FutureTask for the conditional remove in its finally block; the
    // array holds the value set just before execute.
    final FutureTask[] self = new FutureTask[1];

    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (existing != null) {
          try {
            existing.get();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
          FileHeader file = entries.get(position);
          String thumbPath = cachePath + file.getFileName();
          File thumbDest = new File(thumbPath);
          checkInCache(thumbDest);
          File prnt = thumbDest.getParentFile();
          if (!prnt.exists()) {
            prnt.mkdirs();
          }
          // A file with nonzero length and timestamp counts as cached and is not extracted again.
          if (!thumbDest.exists() || thumbDest.length() == 0 || thumbDest.lastModified() == 0) {
            fos = new FileOutputStream(thumbPath);
            bos = new BufferedOutputStream(fos, 10240);
            source.extract(file, bos, thumbPath, true);
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (PhotoException e) {
          e.printStackTrace();
        } finally {
          try {
            closeStreams(bos, fos);
          } catch (IOException e) {
          }
          // In finally, so completion and the messages go out even when extraction fails.
          completed.add(position);
          if (pstopHandler != null) {
            pstopHandler.sendEmptyMessage(0);
          }

          if (startHandler != null) {
            Message stopMessage = startHandler.obtainMessage(0);
            stopMessage.arg1 = position;
            startHandler.sendMessage(stopMessage);
          }

          Message finalMsg = stopHandler.obtainMessage(0);
          Bundle data = new Bundle();
          data.putInt("tagNo", tagNo);
          data.putString("imgUrl", swipeNumberString);
          finalMsg.setData(data);
          stopHandler.sendMessage(finalMsg);
          // Only this task's own entry is removed, so a newer task stored for the same position
          // stays in the map.
          tasks.remove(position, self[0]);
        }
      }
    };

    newTask = new FutureTask(task, null);
    self[0] = (FutureTask) newTask;
    executor.execute((Runnable) newTask);
    tasks.put(position, newTask);
  }

  /**
   * sourceID 1 is a local file, 2 and 5 SMB with the first or second context, 3 FTP with the
   * primary client when activeServer is 0, 4 a URI parsed from schemaPath. Returns 0, or the
   * read-error string resource on PhotoException or IOException.
   */
  @Override
  public int openSession(final int sourceID, final String sourcePath, String schemaPath, long timeout, final String imageBucket, final String scrollbarScale, int activeServer, boolean scalable, final Set completed) {
    try {
      switch (sourceID) {
      case 1:
        source = new CachedArchive(new File(sourcePath));
        break;
      case 2:
        final AppContext bcfg = AppContext.getInstance();
        SmbFile bkdoc = new SmbFile(sourcePath, bcfg.getSmb1Context());
        source = new CachedArchive(bkdoc);
        break;
      case 5:
        final AppContext concfg = AppContext.getInstance();
        SmbFile condoc = new SmbFile(sourcePath, concfg.getSmb2Context());
        source = new CachedArchive(condoc);
        break;
      case 3:
        final AppContext ftpcfg = AppContext.getInstance();
        FtpClient server;
        if (activeServer == 0) server = ftpcfg.getFtpClient();
        else server = ftpcfg.getSecondaryFtpClient();
        ItemChooser ftpdoc = new ItemChooser(server, sourcePath);
        source = new CachedArchive(ftpdoc, timeout, activeServer);
        break;
      case 4:
        Uri uri = Uri.parse(schemaPath);
        source = new CachedArchive( uri, timeout);
        break;
      }
      source.open();
      this.entries = source.getEntries();
      // Both filters walk backwards so a removal doesn't shift indexes still to be visited.
      for (int e = this.entries.size() - 1; e >= 0; e--) {
        if (this.entries.get(e).isDirectory()) this.entries.remove(e);

      }
      for (int e = this.entries.size() - 1; e >= 0; e--) {
        FileHeader zeto = this.entries.get(e);
        File ef0 = new File(zeto.getFileName());
        // Only the last name component is tested: "a/._b.jpg" is dropped, "._a/b.jpg" kept.
        if (ef0.getName().startsWith("._")) {
          this.entries.remove(e);
        }
      }
      Collections.sort(this.entries, new PathComparator());
      this.cachePath = imageBucket;
      if (scalable) {
        createExecutor(sourceID);
      }
      this.completed = completed;
    } catch (final PhotoException ioe) {
      return R.string.status_read_error;
    } catch (final IOException ioe) {
      return R.string.status_read_error;
    }

    return 0;
  }

  @Override
  public void close() {
    if (executor != null) executor.shutdown();
  }

  /**
   * Flushes and closes the buffered stream, then the file stream beneath it; either may be null
   * when opening failed earlier.
   */
  public void closeStreams(BufferedOutputStream bos, OutputStream fos) throws IOException {
    if (bos != null) {
      bos.flush();
      bos.close();
    }
    if (fos != null) {
      fos.flush();
      fos.close();
    }
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  @Override
  public boolean isBusy() {
    return source.getMainHeader().isEncrypted();
  }

  @Override
  public boolean isEnabled() {
    return source.hasHeaders();
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean hasPendingWork() {
    return true;
  }

  @Override
  public int getState() {
    if (entries == null) return 0;
    else return entries.size();
  }

  @Override
  public void restartSession(final int position, final Handler startHandler, final Handler stopHandler, final int tagNo, final String swipeNumberString, final Handler pstopHandler) {
    startSession(position, startHandler, stopHandler, tagNo, swipeNumberString, pstopHandler);
  }

  /**
   * Lists only names FileUtils.isImageFile accepts; code and level count within the result while
   * rank indexes entries. Entries "a/1.jpg", "a/n.txt", "b/2.png" give code 0 rank 0 and code 1
   * rank 2. Width 0 marks a size updateEntry still has to fill.
   */
  @Override
  public EntryList findEntry(String prefix) {
    EntryList lst = new EntryList();
    int ct = entries.size();
    for (int s2 = 0; s2 < ct; ++s2) {
      FileHeader file = entries.get(s2);
      if (!file.isDirectory()) {
        String title = file.getFileName();
        if (FileUtils.isImageFile(title)) {
          PropertyBag pb = new PropertyBag();
          pb.code = lst.size();
          pb.level = lst.size();
          pb.title = title;
          pb.path = cachePath + title;
          pb.rank = s2;
          pb.width = 0;
          pb.height = 0;
          pb.pageCount = -1;
          pb.pageIndex = -1;
          pb.author = "";
          pb.readProgress = -1;
          pb.lastPage = 0;
          File summaryFile = new File(title);
          String parent = summaryFile.getParent();
          if (parent == null) parent = "/";
          pb.summary = parent;
          lst.add(pb);
        }
      }
    }
    return lst;
  }

  /**
   * A local file (sourceID 1) gets a cached pool so extractions run in parallel; other sources get
   * one worker, so theirs run one at a time. Daemon threads don't keep the JVM alive; an unknown
   * sourceID leaves executor null.
   */
  public void createExecutor(int sourceID) {
    if (sourceID == 1) executor = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        // Use daemon threads
        t.setDaemon(true);
        return t;
      }
    });
    else if (sourceID == 2)
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          // Use daemon threads
          t.setDaemon(true);
          return t;
        }
      });
    else if (sourceID == 5)
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          // Use daemon threads
          t.setDaemon(true);
          return t;
        }
      });
    else if (sourceID == 3)
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          // Use daemon threads
          t.setDaemon(true);
          return t;
        }
      });
    else if (sourceID == 4)
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          // Use daemon threads
          t.setDaemon(true);
          return t;
        }
      });
  }

  @Override
  public boolean isRunning() {
    int s2 = entries.size();
    int sc = 0;
    for (int e = 0; e < s2; e++) {
      String mimeType = entries.get(e).getFileName();
      if (FileUtils.isArchiveFile(mimeType)) ++sc;
    }
    if (sc > 0) return true;
    else return false;
  }

  @Override
  public void updateEntry(EntryList imageSet, int initialPosition, int asOneSide, boolean options) {

    if (initialPosition < 0) initialPosition = 0;
    int len = options ? 1 : 0;
    // Covers initialPosition - asOneSide up to, not including, initialPosition + 2*asOneSide +
    // len. With 5, 2 and options true, that is 3 to 9; indexes outside the list are skipped.
    for (int imgPos = (asOneSide * -1) + initialPosition; imgPos < (asOneSide * 2) + initialPosition + len; imgPos++) {
      if (imgPos < 0 || imgPos > imageSet.size() - 1) continue;
      int[] imgSize;
      PropertyBag pb = imageSet.get(imgPos);
      if (pb.width == 0) {
        File thumbFile = new File(pb.path);
        if (thumbFile.exists() && thumbFile.length() > 0 && thumbFile.lastModified() > 0) {
          imgSize = decodeFile(thumbFile);
        } else {
          imgSize = null;
          byte[] bytes;
          try {
            int frontImage = pb.rank;
            FileHeader file = entries.get(frontImage);
            bytes = source.readBytes(file);
            imgSize = decodeBytes(file.getFileName(), bytes);

            // When the bytes give no bounds, or the second value is -1 or the other value tested
            // here, the entry is written to the cache file instead; a later call whose width is
            // still 0 then decodes that file.
            if (imgSize == null || imgSize[1] == -1 || imgSize[1] == 18189) {

              FileOutputStream fos;
              BufferedOutputStream bos;

              checkInCache(thumbFile);
              File prnt = thumbFile.getParentFile();
              if (!prnt.exists()) {
                prnt.mkdirs();
              }
              fos = new FileOutputStream(thumbFile);
              bos = new BufferedOutputStream(fos, 10240);
              try {
                source.extract(file, bos, thumbFile.getPath(), false);
              } finally {
                // Runs even if extract throws, so the streams are always closed.
                closeStreams(bos, fos);
              }
            }
          }  catch (NullPointerException e) {
            // Rethrowing ends the whole window; PhotoException and IOException only leave this
            // item's width at 0.
            e.printStackTrace();
            throw e;
          } catch (final PhotoException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        pb.width = (imgSize == null) ? 0 : imgSize[0];
      }
    }
  }

  /**
   * Cancels every stored task with interruption, dropping those done or cancelled; returns false
   * if one had to be waited on, and true when there is no executor or it is shut down.
   */
  @Override
  public boolean isConnected() {
    if (executor == null) return true;
    if(executor.isShutdown()){
      return true;
    }
    boolean allRemoved = true;
    for (Iterator i = tasks.keySet().iterator(); i.hasNext(); ) {
      int p = (Integer) i.next();
      Future task = (Future) tasks.get(p);
      // A task that hasn't started never runs; a running one is interrupted but its finally block
      // still adds its position and sends its messages when its body exits.
      task.cancel(true);
      if (!task.isDone()&&!task.isCancelled()) {
        try {
          task.get();
        } catch (final CancellationException e) {
          e.printStackTrace();
        } catch (final InterruptedException e) {
          e.printStackTrace();
        } catch (final ExecutionException e) {
          e.printStackTrace();
        }
        allRemoved = false;
      }else {
        tasks.remove(p);
      }
    }
    return allRemoved;
  }

  /**
   * Extracts on the calling thread, then adds position to completed and messages mHandler with
   * arg1 set to position when it is non-null; the map entry is left for the task's own finally to
   * remove.
   */
  @Override
  public void stopSession(int position, Handler mHandler) {
    // Waits for a queued task on this position to finish before extracting, so only one writer
    // touches the cache file.
    if (tasks.containsKey(position)) {
      Future task = (Future) tasks.get(position);
      if (task != null) {
        try {
          task.get();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }
    BufferedOutputStream bos = null;
    FileOutputStream fos = null;
    try {
      FileHeader file = entries.get(position);
      String thumbPath = cachePath + file.getFileName();
      File thumbDest = new File(thumbPath);
      checkInCache(thumbDest);
      File prnt = thumbDest.getParentFile();
      if (!prnt.exists()) {
        prnt.mkdirs();
      }
      if (!thumbDest.exists() || thumbDest.length() == 0 || thumbDest.lastModified() == 0) {
        fos = new FileOutputStream(thumbPath);
        bos = new BufferedOutputStream(fos, 10240);
        source.extract(file, bos, thumbPath, true);

      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (PhotoException e) {
      e.printStackTrace();
    } finally {
      try {
        closeStreams(bos, fos);
      } catch (IOException e1) {
      }
      completed.add(position);
      if (mHandler != null) {
        Message message = mHandler.obtainMessage(0);
        message.arg1 = position;
        mHandler.sendMessage(message);
      }
    }
  }
}
