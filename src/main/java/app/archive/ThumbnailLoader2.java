/*
 * Lists images from one of several sources (local files, SMB shares through jcifs, an FTP server,
 * or content URIs) and copies remote ones into a local thumbnail cache, then records image widths
 * for entries near the current position. openSession stores the source kind in mode and the cache
 * folder, and buildItems then lists and sorts the source into one of the entry arrays, where each
 * entry's index becomes its rank. startSession queues a caching task on the executor,
 * restartSession runs one on its own thread, and stopSession caches on the caller; each passes its
 * session number to ensureCached as the rank. Every path adds the number to the shared doneIds set
 * and signals the caller's handlers. isConnected cancels queued tasks that have not started and
 * waits for running ones.
 */
package app.archive;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import androidx.documentfile.provider.DocumentFile;


import app.image.ImageSizeReader;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.prefs2.FileObject;
import app.prefs2.FileStatus;
import app.prefs2.ItemChooser;
import app.reader.AppContext;

import app.sort.FtpDirFilter;
import app.sort.FolderMediaFilter;
import app.sort.SmbDirFilter;
import app.sort.FileComparator;
import app.sort.ItemComparator;
import app.sort.FileItemComparator;
import app.sort.DocumentComparator;
import app.sort.EntryComparator;
import app.sort.NaturalStringComparator;
import app.sort.ImageFileFilter;

import net.socket.FtpClient;
import net.socket.FtpEntry;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * A session number is used directly as an index into the array filled by the last buildItems call,
 * so buildItems must run before any session is started, stopped or restarted.
 */
public class ThumbnailLoader2 implements SessionSource
{
	/**
	 * Maps a session number to the Future of the latest task queued for it; a task removes its own
	 * mapping when it ends, and isConnected removes tasks it cancels.
	 */
	private ConcurrentHashMap futures;
	// the futures whose task has started and not yet ended
	private final Set running = Collections.newSetFromMap (new ConcurrentHashMap ());
	/**
	 * Set only by initExecutor, which openSession calls only when concurrent is true; otherwise it
	 * stays null.
	 */
	private ExecutorService executor;
	/**
	 * The thread last started by restartSession; each queued task joins it before caching, so
	 * queued work waits for that priority job.
	 */
	private Thread workerThread;

	/**
	 * Thumbnail folder given to openSession; folder and single-file listings cache here, while
	 * selected entries get a folder built from their own parent.
	 */
	private String cacheDir;
	/**
	 * SMB entries for mode 2; index i holds the entry whose bag has rank i.
	 */
	private SmbFile[] archiveEntries;
	/**
	 * SMB entries for mode 5, indexed by rank in the same way as archiveEntries.
	 */
	private SmbFile[] rarEntries;
	// the thumbnail folder of each SMB entry, which SmbFile does not hold
	private final ConcurrentHashMap<SmbFile, String> cacheDirs = new ConcurrentHashMap<> ();
	/**
	 * FTP entries for mode 3; each carries its own remote path and cache folder, set while
	 * listing.
	 */
	private FtpEntry[] fileEntries;
	/**
	 * Supplied by the caller through openSession; every caching path adds its session here when it
	 * ends, including after a failure.
	 */
	private Set doneIds;
	private int mode; // source kind set by openSession; selects how entries are listed and cached

	public ThumbnailLoader2 ()
	{
		futures = new ConcurrentHashMap ();
	}

	/**
	 * Tries the EXIF size only when the lowercased name ends in jpeg or jpg, so "photo.JPG"
	 * qualifies; any other name, a null result, or the rejected second values fall back to
	 * getBounds on the whole file.
	 */
	private int[] readImageSize (FileObject file)
	{
		int[] info = null;
		String fileName = file.getName ().toLowerCase ();
		if (fileName.endsWith ("jpeg") || fileName.endsWith ("jpg"))
			info = ImageSizeReader.getExifSize (file);
		if (info==null || info[1]==-1 || info[1]==18189)
			info = ImageSizeReader.getBounds (file);
		return info;
	}

	/**
	 * The caller owns the stream and closes it after this returns.
	 */
	private int[] readImageSizeFromStream (String fileName, long size, InputStream in)
	{
		return ImageSizeReader.getStreamBounds (fileName, size, in);
	}

	/**
	 * Reads the size straight from the SMB entry at rank without caching it. On an IOException it
	 * returns what was read, or a zero-filled array of three, so a failure gives a width of 0
	 * rather than null.
	 */
	private int[] loadSizeFromEntry (int rank, String path)
	{
		int[] info = null;
		try
		{
			if (mode == 2)
			{
				SmbFile entry = archiveEntries[rank];
				String fileName = entry.getName ();
				// The stream is closed in finally even when reading throws; that IOException then
				// reaches the catch below.
				InputStream in = entry.getInputStream ();
				try
				{
					info = readImageSizeFromStream (fileName, entry.length (), in);
				}
				finally
				{
					in.close ();
				}
				return info;
			}
			else if (mode == 5)
			{
				SmbFile entry = rarEntries[rank];
				String fileName = entry.getName ();
				InputStream in = entry.getInputStream ();
				try
				{
					info = readImageSizeFromStream (fileName, entry.length (), in);
				}
				finally
				{
					in.close ();
				}
				return info;
			}
			else if (mode == 3)
				throw new UnsupportedOperationException ();
			else if (mode == 4)
				throw new UnsupportedOperationException ();

			// Source kinds other than those above get a zero-filled array, which leaves the width
			// at 0.
			return new int[3];
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}

		return info != null ? info : new int[3];
	}

	/**
	 * Fills fileEntries in one of three ways: selected absolute paths, each with a cache folder
	 * built from its parent under cacheDir; a folder listing when session is zero or more; or the
	 * single file at dirPath. Bag ranks are indexes into fileEntries.
	 */
	private EntryList buildSevenZipItems (Context ctx, String path, String dirPath, int tasksType, int session, String cacheDir, ArrayList selectedEntries) throws IOException
	{
		EntryList entries = new EntryList ();
		FtpClient fc = AppContext.getInstance().getFtpClient();
		int i = 0;

		if (selectedEntries != null)
		{
			fileEntries = new FtpEntry[selectedEntries.size ()];

			for (int j=0; j<fileEntries.length; j++)
			{
				String absolutePath = (String)selectedEntries.get (j);

				// The first entry returned for the path is used. A name that still holds a slash
				// is cut to its last segment, so "/pics/a.jpg" becomes "a.jpg" and the cache file
				// name has no folder part.
				FtpEntry entry = fc.getEntries (absolutePath)[0];
				entry.setPath (absolutePath);
				entry.setCacheDir (FileUtils.buildThumbnailDir (cacheDir, new File (absolutePath).getParent ()));
				if (entry.getName ().contains ("/"))
					entry.setName (new File (absolutePath).getName ());
				fileEntries[j] = entry;
			}
		}
		else
		{
			if (session>=0) // a folder is opened so list all compatible files within this folder
			{
				ItemChooser sevenZipFile = new ItemChooser (fc, path);
				if (sevenZipFile.isAccessible () == false)
					return entries;

				// Each listed entry's path is path plus name, so path must end with a separator;
				// for example "/pics/" plus "a.jpg" gives "/pics/a.jpg".
				fileEntries = fc.listEntries (sevenZipFile.getPath (), new FtpDirFilter ());

				for (int j=0; j<fileEntries.length; j++)
				{
					FtpEntry entry = fileEntries[j];
					entry.setPath (path + entry.getName ());
					entry.setCacheDir (this.cacheDir);
				}

				// Sorting happens before bags are built, so ranks follow the sorted order and
				// match the indexes that cacheSevenZipEntry reads.
				Arrays.sort (fileEntries, new ItemComparator (ctx, tasksType));
			}
			else // a single file is opened
			{
				FtpEntry entry = fc.getEntries (dirPath)[0];
				if (entry == null)
					return entries;

				if (entry.getName ().contains ("/"))
					entry.setName (new File (dirPath).getName ());

				entry.setPath (dirPath);
				entry.setCacheDir (this.cacheDir);
				fileEntries = new FtpEntry[]{entry};
			}
		}

		// timestamp holds the size and fileSize holds the modified time in milliseconds; the field
		// names do not match their content.
		for (FtpEntry e : fileEntries)
		{
			PropertyBag bag = new PropertyBag ();
			// code and level both take the list size before the add, which here equals i because
			// every entry is added.
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = e.getName ();
			// For example, cache folder "/cache/", size 2048 and name "a.jpg" give
			// "/cache/2048_a.jpg".
			bag.path = e.getCacheDir () + e.getSize () + "_" + e.getName ();
			bag.rank = i;//position inside of the listing
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			bag.summary = "";
			bag.timestamp = e.getSize ();
			bag.language = e.getPath ();
			bag.publisher = new File (e.getPath ()).getParent ();
			bag.fileSize =  e.getTimestamp ().getTimeInMillis ();
			entries.add (bag);
			i++;
		}

		return entries;
	}

	/**
	 * Lists documents behind content URIs through DocumentFile. Selected entries are URI strings,
	 * a single file is found from dirPath, and a folder is listed, filtered by FolderMediaFilter
	 * and sorted. Bags point at the document itself and not at a cache copy.
	 */
	private EntryList buildMediaItems (Context ctx, String path, String dirPath, int tasksType, int session, String thumbnailsDir, ArrayList selectedEntries)
	{
		EntryList entries = new EntryList ();
		FileStatus[] files = null;

		if (selectedEntries != null)// expose a set of selected files
		{
			files = new FileStatus[selectedEntries.size ()];
			for (int i=0; i<selectedEntries.size (); i++)
			{
				DocumentFile doc = UriUtils.getDocumentFile (ctx, Uri.parse ((String)selectedEntries.get (i)));
				// Every selected document is recorded with dirPath as its parent, whatever folder
				// it sits in.
				files[i] = new FileStatus (doc.getUri ().toString (), dirPath, doc.getName (), doc.length (), doc.isFile (), doc.lastModified ());
			}
		}
		else
		{
			if (session<0)// a single file is opened
			{
				DocumentFile doc = UriUtils.getDocumentFile (ctx, UriUtils.getDocumentUri (new File (dirPath)));
				if (doc.exists () == false)
					return entries;

				files = new FileStatus[]{new FileStatus (doc.getUri ().toString (), dirPath, doc.getName (), doc.length (), doc.isFile (), doc.lastModified ())};
			}
			else// a folder is opened so list all compatible files within this folder
			{
				Uri selectedUri = UriUtils.getDocumentUri (new File (path));

				if (UriUtils.getDocumentFile (ctx, selectedUri).exists () == false)
					return entries;

				FileStatus[] entriesAtLevel = UriUtils.listChildren (ctx, path, selectedUri);

				files = new FolderMediaFilter ().filter (entriesAtLevel);

				Arrays.sort (files, new FileItemComparator (ctx, tasksType));
			}
		}

		// Ranks are positions in the filtered, sorted array.
		int i = 0;
		for (FileStatus file : files)
		{
			PropertyBag bag = new PropertyBag ();
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = file.getMimeType ();
			bag.path = file.getName ();
			bag.rank = i;
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			bag.summary = "";
			bag.timestamp = file.getSize ();
			bag.language = file.getMimeType ();
			bag.publisher = file.getParent ();
			bag.fileSize = file.getModified ();
			entries.add (bag);
			i++;
		}

		return entries;
	}

	/**
	 * Fills archiveEntries from SMB for mode 2. Selected URLs get a cache folder from
	 * buildThumbnailDir on their parent, while folder and single-file listings use this.cacheDir.
	 * Each entry's folder goes into cacheDirs, which keeps entries from earlier builds as well.
	 */
	private EntryList buildZipItems (Context ctx, String path, String dirPath, int tasksType, int session, String cacheDir, ArrayList selectedEntries) throws SmbException, MalformedURLException
	{
		EntryList entries = new EntryList ();
		AppContext ac = AppContext.getInstance ();
		int i = 0;

		if (selectedEntries != null)
		{
			archiveEntries = new SmbFile[selectedEntries.size ()];

			for (int j=0; j<archiveEntries.length; j++)
			{
				SmbFile entry = new SmbFile ((String)selectedEntries.get (j), ac.getSmb2Context());
				// Both the bag loop below and cacheZipEntry read this folder back by entry, so
				// every entry in archiveEntries needs its mapping before either runs.
				cacheDirs.put (entry, FileUtils.buildThumbnailDir (cacheDir, entry.getParent ()));
				archiveEntries[j] = entry;
			}
		}
		else
		{
			if (session>=0)
			{
				SmbFile archiveFolder = new SmbFile (path, ac.getSmb2Context());
				if (archiveFolder.exists () == false)
					return entries;

				archiveEntries = archiveFolder.listFiles (new SmbDirFilter ());

				for (int j=0; j<archiveEntries.length; j++)
				{
					SmbFile entry = archiveEntries[j];
					cacheDirs.put (entry, this.cacheDir);
				}

				// The DocumentComparator order decides the ranks given below.
				Arrays.sort (archiveEntries, new DocumentComparator (ctx, tasksType));
			}
			else
			{
				SmbFile document = new SmbFile (dirPath, ac.getSmb2Context());
				if (document.exists () == false)
					return entries;

				cacheDirs.put (document, this.cacheDir);
				archiveEntries = new SmbFile[]{document};
			}
		}

		for (SmbFile document : archiveEntries)
		{
			PropertyBag bag = new PropertyBag ();
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = document.getName ();
			// Same form that cacheZipEntry writes; for example "/cache/", length 512 and "b.png"
			// give "/cache/512_b.png".
			bag.path = cacheDirs.get (document) + document.length () + "_" + document.getName ();
			bag.rank = i;
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			bag.summary = "";
			bag.timestamp = document.length ();
			bag.language = document.getPath ();
			bag.publisher = document.getParent ();
			bag.fileSize = document.lastModified ();
			entries.add (bag);
			i++;
		}
		return entries;
	}

	/**
	 * Same as buildZipItems but for mode 5: it fills rarEntries and sorts folder listings with
	 * EntryComparator.
	 */
	private EntryList buildRarItems (Context ctx, String path, String dirPath, int tasksType, int session, String cacheDir, ArrayList selectedEntries) throws SmbException, MalformedURLException
	{
		EntryList entries = new EntryList ();
		AppContext ac = AppContext.getInstance ();
		int i = 0;

		if (selectedEntries != null)
		{
			rarEntries = new SmbFile[selectedEntries.size ()];

			for (int j=0; j<rarEntries.length; j++)
			{
				SmbFile entry = new SmbFile ((String)selectedEntries.get (j), ac.getSmb2Context ());
				cacheDirs.put (entry, FileUtils.buildThumbnailDir (cacheDir, entry.getParent ()));
				rarEntries[j] = entry;
			}
		}
		else
		{
			if (session>=0)
			{
				SmbFile rarFolder = new SmbFile (path, ac.getSmb2Context ());
				if (rarFolder.exists () == false)
					return entries;

				rarEntries = rarFolder.listFiles (new SmbDirFilter ());

				for (int j=0; j<rarEntries.length; j++)
				{
					SmbFile entry = rarEntries[j];
					cacheDirs.put (entry, this.cacheDir);
				}

				Arrays.sort (rarEntries, new EntryComparator (ctx, tasksType));
			}
			else
			{
				SmbFile entry = new SmbFile (dirPath, ac.getSmb2Context ());
				if (entry.exists () == false)
					return entries;

				cacheDirs.put (entry, this.cacheDir);
				rarEntries = new SmbFile[]{entry};
			}
		}

		for (SmbFile entry : rarEntries)
		{
			PropertyBag bag = new PropertyBag ();
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = entry.getName ();
			bag.path = cacheDirs.get (entry) + entry.length () + "_" + entry.getName ();
			bag.rank = i;
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			bag.summary = "";
			bag.timestamp = entry.length ();
			bag.language = entry.getPath ();
			bag.publisher = entry.getParent ();
			bag.fileSize = entry.lastModified ();
			entries.add (bag);
			i++;
		}

		return entries;
	}

	/**
	 * synchronized, so calls on this instance from pool threads, the restartSession thread and
	 * stopSession callers download one at a time.
	 */
	private synchronized void cacheSevenZipEntry (int rank)
	{
		try
		{
			FtpEntry entry = fileEntries[rank];

			File cacheDir = new File (entry.getCacheDir ());
			if (cacheDir.exists () == false)
				cacheDir.mkdirs ();

			// The cache name is the entry size, an underscore, then the listed name. It must match
			// bag.path built in buildSevenZipItems so updateEntry finds the downloaded file.
			File cachedFile = new File (entry.getCacheDir () + entry.getSize () + "_" + entry.getName ());
			// Canonical paths resolve "." and ".." segments, so a name such as "../x" that would
			// land outside the cache folder is skipped.
			if (isInsideDir (cacheDir, cachedFile) == false)
				return;
			// An existing non-empty file counts as cached; a zero-length file is downloaded again.
			if (cachedFile.exists () && cachedFile.length ()>0)
				return;

			// If the output file cannot be created, the FileNotFoundException is printed and
			// nothing is deleted.
			FileOutputStream fos = new FileOutputStream (cachedFile);
			BufferedOutputStream bos = new BufferedOutputStream (fos, 10 * 1024);
			boolean complete = false;
			try
			{
				FtpClient fc = AppContext.getInstance ().getFtpClient ();
				fc.downloadFile (entry.getPath (), bos);

				// complete becomes true only after the streams close, so a flush that fails on
				// close still leads to deleting the partial file.
				closeStreams (null, null, bos, fos);
				complete = true;
			}
			finally
			{
				// Closes the raw stream without flushing the buffer, then deletes the file, so a
				// later call downloads it again.
				if (complete == false)
					discardPartial (null, fos, cachedFile);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Copies the SMB file at rank into the cache in 10 KB chunks. This method is not synchronized,
	 * so pool threads can copy different ranks at the same time.
	 */
	private void cacheZipEntry (int rank)
	{
		try
		{
			SmbFile entry = archiveEntries[rank];

			File cacheDir = new File (cacheDirs.get (entry));
			if (cacheDir.exists () == false)
				cacheDir.mkdirs ();

			File cachedFile = new File (cacheDirs.get (entry) + entry.length () + "_" + entry.getName ());
			if (isInsideDir (cacheDir, cachedFile) == false)
				return;
			if (cachedFile.exists () && cachedFile.length ()>0)
				return;

			SmbFileInputStream fis = (SmbFileInputStream)entry.getInputStream ();
			FileOutputStream fos = new FileOutputStream (cachedFile);
			BufferedInputStream bis = new BufferedInputStream (fis, 10 * 1024);
			BufferedOutputStream bos = new BufferedOutputStream (fos, 10 * 1024);

			boolean complete = false;
			try
			{
				byte[] buffer = new byte[10 * 1024];
				int count;
				while ((count = bis.read(buffer))!=-1)
					bos.write(buffer, 0, count);

				// Streams are closed on success; on failure they are closed and the partial file
				// is deleted.
				closeStreams (fis, bis, bos, fos);
				complete = true;
			}
			finally
			{
				if (complete == false)
					discardPartial (fis, fos, cachedFile);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Same copy as cacheZipEntry, reading rarEntries for mode 5.
	 */
	private void cacheRarEntry (int rank)
	{
		try
		{
			SmbFile entry = rarEntries[rank];

			File cacheDir = new File (cacheDirs.get (entry));
			if (cacheDir.exists () == false)
				cacheDir.mkdirs ();

			File cachedFile = new File (cacheDirs.get (entry) + entry.length () + "_" + entry.getName ());
			if (isInsideDir (cacheDir, cachedFile) == false)
				return;
			if (cachedFile.exists () && cachedFile.length ()>0)
				return;

			SmbFileInputStream fis = (SmbFileInputStream)entry.getInputStream ();
			FileOutputStream fos = new FileOutputStream (cachedFile);
			BufferedInputStream bis = new BufferedInputStream (fis, 10 * 1024);
			BufferedOutputStream bos = new BufferedOutputStream (fos, 10 * 1024);

			boolean complete = false;
			try
			{
				byte[] buffer = new byte[10 * 1024];
				int count;
				while ((count = bis.read(buffer))!=-1)
					bos.write(buffer, 0, count);

				closeStreams (fis, bis, bos, fos);
				complete = true;
			}
			finally
			{
				if (complete == false)
					discardPartial (fis, fos, cachedFile);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * A separator is appended to the base, so "/cache/thumbs" becomes "/cache/thumbs/" and
	 * "/cache/thumbs2/x" fails the prefix test.
	 */
	private static boolean isInsideDir (File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath ();
		if (base.endsWith (File.separator) == false)
			base = base + File.separator;
		return file.getCanonicalPath ().startsWith (base);
	}

	/**
	 * Each close is attempted on its own, so a failing close does not skip the next close or the
	 * delete; the result of delete is ignored.
	 */
	private static void discardPartial (InputStream in, OutputStream out, File file)
	{
		try { if (in != null) in.close (); } catch (IOException e) { e.printStackTrace (); }
		try { out.close (); } catch (IOException e) { e.printStackTrace (); }
		file.delete ();
	}

	/**
	 * Only modes 2, 5 and 3 copy anything. Local files and content URIs are read in place, so for
	 * them this does nothing.
	 */
	private void ensureCached (int rank)
	{
		if (mode == 2)
			cacheZipEntry (rank);
		else if (mode == 5)
			cacheRarEntry (rank);
		else if (mode == 3)
			cacheSevenZipEntry(rank);
	}

	/**
	 * Exceptions from get, including cancellation, are printed and ignored. The caller then gets
	 * message 0 with arg1 set to the session.
	 */
	@Override
	public void stopSession (int session, Handler completeHandler)
	{
		// Waits for a queued task to finish before caching on the calling thread, so the two
		// never run at once.
		if (futures.containsKey (session))
		{
			Future future = (Future)futures.get (session);
			if (future != null)
			{
				try
				{
					future.get ();
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
			}
		}

		// Runs even if the queued task already cached the file; the exists-and-non-empty check in
		// each cache method makes the repeat return early.
		ensureCached (session);
		doneIds.add (session);

		if (completeHandler != null)
		{
			Message m = completeHandler.obtainMessage (0);
			m.arg1 = session;
			completeHandler.sendMessage (m);
		}
	}

	/**
	 * fileName is passed as the dirPath argument of each builder. An unknown mode gives an empty
	 * list.
	 */
	public EntryList buildItems (Context ctx, String path, String fileName, int tasksType, int session, String cacheDir, ArrayList selectedEntries) throws IOException
	{
		if (mode == 1)
			return buildFileItems (ctx, path, fileName, tasksType, session, cacheDir, selectedEntries);
		else if (mode == 2)
			return buildZipItems (ctx, path, fileName, tasksType, session, cacheDir, selectedEntries);
		else if (mode == 5)
			return buildRarItems (ctx, path, fileName, tasksType, session, cacheDir, selectedEntries);
		else if (mode == 3)
			return buildSevenZipItems (ctx, path, fileName, tasksType, session, cacheDir, selectedEntries);
		else if (mode == 4)
			return buildMediaItems (ctx, path, fileName, tasksType, session, cacheDir, selectedEntries);
		return new EntryList ();
	}

	/**
	 * Does not depend on mode: it collects paths, drops names starting with "._", sorts them
	 * naturally and keeps image files only. rank is the index in the full sorted array, so it
	 * skips numbers where directories or non-images were dropped; for [dir, a.jpg] a.jpg gets rank
	 * 1 and code 0.
	 */
	public EntryList listDirectory (String dirPath)
	{
		ArrayList files = new ArrayList ();
		FileUtils.collectFilePaths (files, dirPath);
		removeHiddenFiles (files);
		Collections.sort (files, new NaturalStringComparator ());

		EntryList entries = new EntryList();

		File[] fileArray = new File[files.size()];
		for (int i=0;i<files.size();i++)
			fileArray[i] = new File ((String)files.get(i));

		for (int x = 0; x < fileArray.length; x++)
		{
			File f = fileArray[x];
			if (f.isDirectory () || (FileUtils.isImageFile (f.getName ()) == false))
				continue;

			PropertyBag bag = new PropertyBag ();
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = f.getName ();
			bag.path = f.getPath ();
			bag.rank = x;
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			// A path with no parent, such as "a.jpg", gets "/" as its summary.
			String parent = new File (f.getPath ()).getParent ();
			if (parent == null)
				parent = "/";
			bag.summary = parent;
			bag.timestamp = f.length ();
			bag.language = f.getPath ();
			bag.publisher = f.getParent ();
			bag.fileSize = f.lastModified ();
			entries.add (bag);
		}

		return entries;
	}

	/**
	 * Lists local files. Selected paths are used as given with no existence check, a single file
	 * must exist, and a folder is listed through ImageFileFilter and sorted by FileComparator.
	 * bag.path is the file itself, so sizes are read in place.
	 */
	public EntryList buildFileItems (Context ctx, String folder, String fileName, int tasksType, int session, String thumbnailsDir, ArrayList selectedEntries)
	{
		EntryList entries = new EntryList ();

		File[] files;

		if (selectedEntries != null)
		{
			files = new File[selectedEntries.size ()];
			for (int i=0; i<files.length; i++)
				files[i] = new File ((String)selectedEntries.get (i));
		}
		else
		{
			if (session<0)//a file is selected
			{
				File selectedFile = new File (fileName);
				if (selectedFile.exists () == false)
					return entries;

				files = new File[]{selectedFile};
			}
			else
			{
				File selectedFile = new File (folder);
				if (selectedFile.exists () == false)
					return entries;

				// listFiles returns null when the folder cannot be read; no entries are given then.
				files = selectedFile.listFiles (new ImageFileFilter ());
				if (files == null)
					return entries;
				Arrays.sort (files, new FileComparator (ctx, tasksType));
			}
		}

		for (int i=0; i<files.length; i++)
		{
			File f = files[i];

			PropertyBag bag = new PropertyBag ();
			bag.code = entries.size ();
			bag.level = entries.size ();
			bag.title = f.getName ();
			bag.path = f.getPath ();
			bag.rank = i;
			bag.width = 0;
			bag.height = 0;
			bag.pageCount = -1;
			bag.pageIndex = -1;
			bag.author = "";
			bag.readProgress = -1;
			bag.lastPage = 0;
			bag.summary = "";
			bag.timestamp = f.length ();
			bag.language = f.getPath ();
			bag.publisher = f.getParent ();
			bag.fileSize = f.lastModified ();
			entries.add (bag);
		}

		return entries;
	}

	/**
	 * Pools have cores plus one threads, with cores raised to at least 2, so the minimum is 3 and
	 * 8 cores give 9. FTP gets a single thread, so its downloads run in the order they were
	 * queued. Every thread is a daemon. Any other mode leaves executor unchanged.
	 */
	public void initExecutor (int mode)
	{
		int cores = Runtime.getRuntime().availableProcessors();
		if (cores < 2)
			cores = 2;

		if (mode == 1)
			executor = Executors.newFixedThreadPool (cores + 1, new ThreadFactory ()
			{
				@Override
				public Thread newThread (Runnable r)
				{
					Thread t = new Thread (r);
					t.setDaemon (true);
					return t;
				}
			});
		else if (mode == 2)
		{
			executor = Executors.newFixedThreadPool (cores + 1, new ThreadFactory ()
			{
				@Override
				public Thread newThread (Runnable r)
				{
					Thread t = new Thread (r);
					t.setDaemon (true);
					return t;
				}
			});
		}
		else if (mode == 5)
		{
			executor = Executors.newFixedThreadPool (cores + 1, new ThreadFactory ()
			{
				@Override
				public Thread newThread (Runnable r)
				{
					Thread t = new Thread (r);
					t.setDaemon (true);
					return t;
				}
			});
		}
		else if (mode == 3)
		{
			executor = Executors.newSingleThreadExecutor (new ThreadFactory ()
			{
				@Override
				public Thread newThread (Runnable r)
				{
					Thread t = new Thread (r);
					t.setDaemon (true);
					return t;
				}
			});
		}
		else if (mode == 4)
		{
			executor = Executors.newFixedThreadPool (cores + 1, new ThreadFactory ()
			{
				@Override
				public Thread newThread (Runnable r)
				{
					Thread t = new Thread (r);
					t.setDaemon (true);
					return t;
				}
			});
		}
	}

	/**
	 * Walks backwards so removing index i does not shift entries not yet visited; "._a.jpg" is
	 * removed and "a.jpg" kept.
	 */
	public void removeHiddenFiles (ArrayList files)
	{
		for (int i = (files.size ()-1); i >= 0; i--)
		{
			String path = (String)files.get (i);
			File file = new File (path);
			if (file.getName ().startsWith ("._"))
				files.remove (i);
		}
	}

	/**
	 * Closes in the given order; if one close throws, the later ones are skipped and the exception
	 * goes to the caller. Buffered output is flushed before it is closed.
	 */
	public void closeStreams (InputStream in, BufferedInputStream bis, BufferedOutputStream bos, OutputStream out) throws IOException
	{
		if (in!=null)
			in.close ();
		if (bis!=null)
			bis.close ();
		if (bos!=null)
		{
			bos.flush ();
			bos.close ();
		}
		if (out!=null)
		{
			out.flush ();
			out.close ();			
		}
	}

	/**
	 * Returns without queuing once the executor is shut down. Each task waits for workerThread and
	 * for the earlier task of the same session, caches, then sends success with tagNo set to
	 * distance and imgUrl set to identifier. Its finally block marks the session done and sends to
	 * completeHandler and failureHandler on every run.
	 */
	@Override
	public void startSession (final int session, final Handler failureHandler, final Handler successHandler, final int distance, final String identifier, final Handler completeHandler)
	{
		if (executor.isShutdown ())
			return;

		// Read before the new task is mapped, so tasks for one session run in submission order
		// even on a multi-thread pool.
		final Future priorFuture = futures.containsKey (session)? (Future)futures.get (session):null;
		// Lets the runnable reach its own FutureTask, which is created after it; self[0] is set
		// before execute, so run always sees it.
		final FutureTask[] self = new FutureTask[1];
		final Runnable task = new Runnable ()
		{
			@Override
			public void run ()
			{
				// Added on start, so isConnected waits for this task instead of cancelling it.
				running.add (self[0]);
				try
				{
					// workerThread is read when the task runs, so it joins the thread from the
					// latest restartSession.
					if (workerThread != null)
						workerThread.join ();
					if (priorFuture != null)
					{
						try
						{
							priorFuture.get ();
						}
						catch (Exception e)
						{
							e.printStackTrace ();
						}
					}

					ensureCached (session);
					Message msg = successHandler.obtainMessage (0);
					Bundle bundle = new Bundle ();
					bundle.putInt ("tagNo", distance);
					bundle.putString ("imgUrl", identifier);
					msg.setData (bundle);
					successHandler.sendMessage (msg);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
				finally
				{
					doneIds.add (session);

					if (completeHandler != null)
						completeHandler.sendEmptyMessage (0);

					if (failureHandler != null)
					{
						Message m = failureHandler.obtainMessage (0);
						m.arg1 = session;
						failureHandler.sendMessage (m);
					}

					running.remove (self[0]);
					// The two-argument remove deletes the mapping only while it still points at
					// this task, so a newer task for the same session stays mapped.
					futures.remove (session, self[0]);
				}
			}
		};
		// The put happens after execute, so a very fast task may call remove before this put and
		// leave a finished future in the map; isConnected clears such entries.
		FutureTask future = new FutureTask (task, null);
		self[0] = future;
		executor.execute (future);
		futures.put (session, future);
	}

	/**
	 * Caches on a new daemon thread at maximum priority, outside the executor, so it works even
	 * when executor is null. It has no futures entry, so isConnected does not wait for it, but
	 * queued tasks that start later join it.
	 */
	@Override
	public void restartSession (final int session, final Handler failureHandler, final Handler successHandler, final int distance, final String identifier, final Handler completeHandler)
	{
		workerThread = new Thread (new Runnable ()
		{
			@Override
			public void run ()
			{
				try
				{
					ensureCached (session);
					Message msg = successHandler.obtainMessage (0);
					Bundle bundle = new Bundle ();
					bundle.putInt ("tagNo", distance);
					bundle.putString ("imgUrl", identifier);
					msg.setData (bundle);
					successHandler.sendMessage (msg);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
				finally
				{
					doneIds.add (session);

					if (completeHandler != null)
						completeHandler.sendEmptyMessage (0);

					if (failureHandler != null)
					{
						Message m = failureHandler.obtainMessage (0);
						m.arg1 = session;
						failureHandler.sendMessage (m);
					}
				}
			}
		});
		workerThread.setDaemon (true);
		workerThread.setPriority (Thread.MAX_PRIORITY);
		workerThread.start ();
	}

	/**
	 * Always null; callers must handle that.
	 */
	@Override
	public EntryList findEntry (String searchTerm)
	{
		return null;
	}

	/**
	 * shutdown lets tasks already queued finish; after it, startSession queues nothing and
	 * isConnected returns at once.
	 */
	@Override
	public void close ()
	{
		if (executor != null)
			executor.shutdown ();
	}

	@Override
	public boolean isReady ()
	{
		return true;
	}

	/**
	 * Always returns true; it returns at once when there is no executor or the executor is shut
	 * down. Removing keys while iterating is allowed because the keySet of a ConcurrentHashMap is
	 * weakly consistent.
	 */
	@Override
	public boolean isConnected ()
	{
		if (executor == null)
			return true;
		if (executor.isShutdown ())
			return true;

		Future future;
		// Cancels every task that has not started yet and waits for each one that has, so no
		// task still writes a cache file once this returns true.
		for (Integer key : (Set<Integer>)futures.keySet ())
		{
			future = (Future)futures.get (key);
			if (running.contains (future))// this task is still running?
			{
				try
				{
					// Blocks until the running task ends.
					future.get ();// block the waiting thread
				}
				catch (CancellationException | InterruptedException | ExecutionException e)
				{
					e.printStackTrace ();
				}
			}
			else
			{
				// cancel(false) stops a task that has not started, so its run never executes and
				// its finally block neither adds to doneIds nor sends messages.
				future.cancel (false);
				futures.remove (key);
			}
		}

		return true;
	}

	/**
	 * Like the other status methods below, this returns a fixed answer: no lock, busy, enabled,
	 * running or pending state, and -1 for getState.
	 */
	@Override
	public boolean isLocked ()
	{
		return false;
	}

	@Override
	public boolean isBusy ()
	{
		return false;
	}

	@Override
	public boolean isEnabled ()
	{
		return false;
	}

	@Override
	public boolean isRunning ()
	{
		return false;
	}

	@Override
	public boolean hasPendingWork ()
	{
		return false;
	}

	@Override
	public int getState ()
	{
		return -1;
	}

	/**
	 * Visits indexes from pos minus maxBack up to, but not including, pos plus twice maxBack, plus
	 * one more when considerAfter is true. For pos 10, maxBack 3 and considerAfter true, that is
	 * indexes 7 through 16. Entries with a nonzero width are skipped, so each is measured once,
	 * and a failed read leaves 0 so the entry is tried again on a later call.
	 */
	@Override
	public void updateEntry (EntryList entries, int pos, int maxBack, boolean considerAfter)
	{
		int cacheCount = maxBack;
		int cacheCountForward = maxBack * 2;//always cache more entries ahead than behind

		// A negative pos is raised to 0; with maxBack 2 the loop then runs from -2 to 3, and the
		// negative indexes are skipped.
		if (pos < 0)
			pos = 0;

		int after = considerAfter?1:0;
		PropertyBag bag;
		for (int i = (pos - cacheCount); i < (pos + cacheCountForward + after); i++)
		{
			if (i < 0 || i > (entries.size () - 1))
				continue; // the pointer would be out of range

			bag = (PropertyBag)entries.get (i);
			if (bag.width != 0)
				continue;

			String path = bag.path;
			FileObject file = new FileObject (path);
			int[] info;
			// An existing cache copy or local file is read directly. Otherwise modes 2 and 5 read
			// the size from the SMB stream without caching, mode 3 downloads first, and the others
			// throw.
			if (file.exists ())
				info = readImageSize (file);
			else
			{
				if (mode == 2)
					info = loadSizeFromEntry (bag.rank, path);
				else if (mode == 5)
					info = loadSizeFromEntry (bag.rank, path);
				else if (mode == 3)
				{
					ensureCached (bag.rank);
					info = readImageSize (file);
				}
				else if (mode == 4)
					throw new UnsupportedOperationException ();
				else
					throw new UnsupportedOperationException ();
			}
			// Only the first value of info, the width, is stored.
			file.close ();
			bag.width = info[0];
		}
	}

	/**
	 * Does nothing; no character set is used by this source.
	 */
	@Override
	public void setCharset (String label)
	{

	}

	/** Entries on an FTP server are fetched through its connection, which may have dropped. */
	@Override
	public boolean needsPreparation ()
	{
		return mode == 3;
	}

	/**
	 * Always false for this source.
	 */
	@Override
	public boolean needsDownload ()
	{
		return false;
	}

	/**
	 * Stores the source kind that every later dispatch reads: 1 local files, 2 SmbFile listing, 3
	 * FtpClient downloads, 4 content URIs, 5 SmbFile listing. Without concurrent the executor stays
	 * unset, so startSession would fail on its first call while isConnected reports true.
	 */
	@Override
	public int openSession (int connectionType, String identifier, String wsAddress, long wsParameter, String thumbnailsDir, String uri, int tasksType, boolean concurrent, Set doneIds)
	{
		this.mode = connectionType;
		this.cacheDir = thumbnailsDir;

		if (concurrent)
			initExecutor (connectionType);

		this.doneIds = doneIds;

		return 0;
	}

	/**
	 * For local files and content URIs it reads the size of the path stored under key 103 at pos
	 * and returns the width. The remote modes throw.
	 */
	@Override
	public int resolveCode (EntryList entries, int pos)
	{
		int[] info = null;

		if (mode == 1)
		{
			String path = (String)entries.valueAt (pos, 103);
			FileObject file = new FileObject (path);
			info = readImageSize (file);
			file.close ();
		}
		else if (mode == 2)
			throw new  UnsupportedOperationException ();
		else if (mode == 5)
			throw new UnsupportedOperationException ();
		else if (mode == 3)
			throw new  UnsupportedOperationException ();
		else if (mode == 4)
		{
			String path = (String)entries.valueAt (pos, 103);
			FileObject file = new FileObject (path);
			info = readImageSize (file);
			file.close ();
		}

		return info[0];
	}
}
