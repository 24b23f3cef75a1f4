package app.archive;

import android.os.Handler;

import app.prefs.EntryList;

import java.util.Set;

public interface SessionSource {

	/**
	 * Returns a code for the given entry derived from the passed-in code.
	 */
	public int resolveCode( EntryList image, int code );
	
	/**
	 * Opens a session.
	 * @param id Session id
	 */
	public void startSession( final int id, Handler handler, Handler handler2, int priority,  
			String customServer, Handler client );
	
	/**
	 * Returns an int result for the opened session; isDuplex and images describe the content to
	 * open.
	 */
	public int openSession( final int id, String folderName,
			String folderArea, long origWidth, String folderAlt,
			String imageSourceId, int imageSourceState, boolean isDuplex,
			Set<String> images );
	
	public void stopSession( final int id, Handler handler );
			
	/**
	 * Takes the same arguments as startSession so a session can be reopened with its original
	 * settings.
	 */
	public void restartSession( final int id, Handler handler, Handler handler2, int priority,
			String customServer, Handler client );
	
	public void close();
	
	public boolean isLocked();
	
	public boolean isBusy();
	
	public boolean isRunning();
	
	public boolean isEnabled();
	
	public boolean isConnected();
		
	public boolean isReady();
	
	public boolean hasPendingWork();
	
	public int getState();
	
	/**
	 * Looks up an entry by its original file path.
	 */
	public EntryList findEntry( String origFilePath );
	
	public void updateEntry( EntryList entry, int state, int position, boolean isDuplex );
	
	/** The charset of entry names that are not flagged as UTF-8. */
	public void setCharset( final String charset );

	/** Whether NetworkHelper.prepare must run before the pages are read. */
	public boolean needsPreparation();

	/** Whether the book must be downloaded whole (ArchiveDownloader) before it can be read. */
	public boolean needsDownload();
	
}
