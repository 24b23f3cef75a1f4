/*
 * Maps plain file paths onto Storage Access Framework document uris by way of the persisted tree
 * permissions, and also offers small uri helpers. To find a path's storage root, the code searches
 * PageCache's path set. The root becomes a volume name: "primary" for StorageConstants.storageDir,
 * otherwise the root folder's name. The rest of the path becomes the relative part, giving the
 * document id "volume:relative". getDocumentUri and getDocumentFileForFile look for a persisted
 * tree whose document at that id exists, then build the uri under that tree. listChildren turns a
 * tree document's children into FileStatus entries.
 */
package app.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import app.prefs2.FileStatus;
import app.prefs2.StorageConstants;
import app.reader.AppContextHolder;
import app.reader.PageCache;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides simplified functionalities for computer file,
 * or content based on both file and uri format.
 */
public abstract class UriUtils {
    // Builds "<volume>:<path relative to the storage root>".
    private static String buildDocumentId(String fullPath) {
		String storagePath = FileUtils.findRootFor(PageCache.getInstance().getPathSet(), fullPath);
        String volumeName = getVolumeName(fullPath);
        // replace removes every occurrence of the root, not only the prefix. With root "/mnt/card"
        // and path "/mnt/card/Books/a.zip", the relative part is "/Books/a.zip", the slash is
        // stripped, and the id becomes "card:Books/a.zip".
        String relativePath = fullPath.replace(storagePath, "");
        return (volumeName + ":" + (relativePath.startsWith("/") ? relativePath.substring(1) : relativePath));
    }

	private static String getVolumeName(String fullPath) {
		String storagePath = FileUtils.findRootFor(PageCache.getInstance().getPathSet(), fullPath);
		String volumeName = new File(storagePath).getName();

		// The primary root is named "primary" instead of the last folder name of its path.
		if (storagePath.equals(StorageConstants.storageDir)) {
        	volumeName = "primary";
        }
		
        return volumeName;
    }

    public static UriPermission findPersistedPermission(Context context, String fullPath) {
    	// Returning early when no root matches keeps the helpers below from working with a null
    	// root.
    	String siblingPath = FileUtils.findRootFor(PageCache.getInstance().getPathSet(), fullPath);
		if (siblingPath == null) {
	    	return null;
		}
        String documentId = buildDocumentId(fullPath);
        
        String volumeName = getVolumeName(fullPath);
        List<UriPermission> uriPermissions = UriUtils.getPersistedPermissions(context);
        for (int i = 0; i < uriPermissions.size(); i++) {
            Uri tempUri = uriPermissions.get(i).getUri();
            // The match uses contains, so a tree whose last segment merely includes the volume
            // name passes this test. The existence check then decides, and the first permission in
            // list order whose document exists is returned.
            if (tempUri != null && tempUri.getLastPathSegment() != null
                    && tempUri.getLastPathSegment().contains(volumeName)) {
                DocumentFile tempDf = DocumentFile.fromSingleUri(context,
                        DocumentsContract.buildDocumentUriUsingTree(tempUri, documentId));
                if (tempDf != null && tempDf.exists()) {
                    return uriPermissions.get(i);
                }
            }
        }
        return null;
    }

    public static DocumentFile getDocumentFile(Context context, Uri uri) {
    	return DocumentFile.fromSingleUri(context, uri);
    }

    public static DocumentFile getDocumentFileForFile(Context context, File file) {
        Uri docUri = getDocumentUri(file);
        if (docUri == null) {
			return null;
		}
        return DocumentFile.fromSingleUri(context, docUri);
    }

    public static Uri getDocumentUri(File file) {
        String fullPath = file.getPath();
        // This uses the app-wide context from AppContextHolder, whatever the caller's context is.
        UriPermission uriPermission = findPersistedPermission(AppContextHolder.getContext(), fullPath);
        if (uriPermission == null) {
			return null;
		}
        String documentId = buildDocumentId(fullPath);
        return DocumentsContract.buildDocumentUriUsingTree(uriPermission.getUri(), documentId); 
    }

    /**
     * The mode is always "r", so isUriBroken tests only whether the uri can be opened for reading.
     */
    public static String getOpenMode(Context context, Uri uri) {
        return "r";
    }

    public static List<UriPermission> getPersistedPermissions(Context context) {
    	ContentResolver contentResolver = context.getContentResolver();
    	return contentResolver.getPersistedUriPermissions();
    }
    
    public static boolean hasPersistedPermission(Context context, String fullTreeDocumentId) {
    	// The argument is a tree uri string. Its tree document id must equal a persisted uri's
    	// last path segment exactly, unlike the contains match in findPersistedPermission.
    	String fullPath = DocumentsContract.getTreeDocumentId(Uri.parse(fullTreeDocumentId));
    	ContentResolver contentResolver = context.getContentResolver();
    	List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
    	for (int i = 0; i < uriPermissions.size(); i++) {
        	Uri tempUri = uriPermissions.get(i).getUri();
            if (tempUri != null && tempUri.getLastPathSegment() != null
            		&& tempUri.getLastPathSegment().equals(fullPath)) {
                return true;
            }
        }
    	return false;
    }
    
	public static boolean isUriBroken(Context context, Uri uri) {
	    try {
	    	// The descriptor is closed at once, because only the ability to open it matters. Only
	    	// an IOException counts as broken, so other exceptions propagate to the caller.
	    	context.getContentResolver().openFileDescriptor(uri, UriUtils.getOpenMode(context, uri)).close();
	    	return false;
	    } catch (IOException e) {
	    	return true;
	    }
	}

    public static boolean isContentUri(String fullPath) {
        if (fullPath.toLowerCase().startsWith("content")) {
            return true;
        }
        return false;
    }

    public static boolean isDirectoryUri(Context context, Uri uri) {
    	DocumentFile tempDf = UriUtils.getDocumentFile(context, uri);
        return (tempDf != null && tempDf.isDirectory());
    }

    public static boolean isDocumentUri(Context context, String fullPath) {
        if (DocumentsContract.isDocumentUri(context, Uri.parse(fullPath))) {
            return true;
        }
        return false;
    }

    /**
     * Lists the children of a tree document; each entry keeps the document uri
     * and a path built from parentPath and the display name.
     */
    public static FileStatus[] listChildren(Context context, String parentPath, Uri parentUri) {
    	String dirPath;
    	// Adding the slash ensures exactly one separator between the parent path and each child's
    	// display name.
    	if (!parentPath.endsWith("/")) {
    		dirPath = parentPath + "/";
    	} else {
    		dirPath = parentPath;
    	}
    	
    	ContentResolver resolver = context.getContentResolver();

    	// parentUri must be a tree-based document uri, since both its tree and its document id are
    	// needed to address the children.
    	Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                DocumentsContract.getDocumentId(parentUri));

        ArrayList<FileStatus> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(childrenUri, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
            }, null, null, null);
            while (cursor.moveToNext()) {
                final String documentId = cursor.getString(0);
                final String fileName = cursor.getString(1);
                final long fileSize = cursor.getLong(2);
                // A null mime type throws here, and the catch below then ends the listing with the
                // entries gathered so far.
                final boolean isFile = !cursor.getString(3).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                final long lastModified = cursor.getLong(4);
                final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, documentId);

                FileStatus fs = new FileStatus(docUri.toString(), dirPath + fileName,
                		fileName, fileSize, isFile, lastModified);
                results.add(fs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        return results.toArray(new FileStatus[results.size()]);
    }
}
