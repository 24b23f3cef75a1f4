package app.prefs2;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.archive.FileUtils;
import app.archive.UriUtils;

/**
 * File operations that try java.io first and fall back to the Storage Access Framework when direct
 * access fails.
 */
public class SafFileOps {

    final Context context;
    final String path;

    public SafFileOps(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    // falls back to the document provider when a plain file can't be created
    public boolean createFile()  {
        // An existing file is left untouched and reported as success.
        File f = new File(path);

        if(!f.exists()) {

            boolean normalFileOk = false;

            try {
                normalFileOk = f.createNewFile();
            } catch (IOException ignore) {

            }

            // The document is created under the parent's document URI; a null URI silently skips
            // creation.
            if(!normalFileOk) { // fake doc traversal by documentprovider

                try {
                    Uri uri = UriUtils.getDocumentUri(f.getParentFile());
                    if(uri != null)
                        DocumentsContract.createDocument(context.getContentResolver(), uri, null, f.getName());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Success is judged by re-checking the filesystem, not by the return of either creation
        // path.
        return new File(path).exists();
    }

    public boolean createDirectory() {
        File f = new File(path);

        if(!f.exists()) {

            // mkdirs creates missing parents, but the SAF fallback creates only the last segment,
            // so it needs the parent to exist.
            boolean normalFolderOk = f.mkdirs();

            if(!normalFolderOk) {

                try {
                    Uri uri = UriUtils.getDocumentUri(f.getParentFile());
                    if(uri != null)
                        DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, f.getName());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new File(path).exists();
    }


    public boolean isDirectory() {
        return new File(path).isDirectory();
    }

    public boolean exists() {
        return new File(path).exists();
    }

    public String getPath() {
        return new File(path).getPath();
    }

    public String[] listNames() {
        return new File(path).list();
    }

    /**
     * Tries a plain rename first, then SAF: a rename when the parent is the same, otherwise a
     * move.
     */
    public boolean renameTo(File destfile) {
        File oldFile = new File(path);
        // Length is captured before the move so the result can be checked against it at the end.
        long length = oldFile.length();

        // source exists
        if(oldFile.exists()) {

            // best case, should work on internal/both
            if (!oldFile.renameTo(destfile)) {
                // possible just we don't have internal support, so assume SAF
                try {

                    if (oldFile.getParent().equals(destfile.getParent())) { // normal out-of-the-box case

                        Uri oldUri = UriUtils.getDocumentUri(oldFile);
                        DocumentsContract.renameDocument(context.getContentResolver(),
                                oldUri, destfile.getName());

                    } else { // if source and target is in seperate dirs, ie. "Download > moved.txt"

                        Uri oldUri = UriUtils.getDocumentUri(oldFile);
                        Uri newUri = UriUtils.getDocumentUri(destfile);

                        Uri oldParentUri = UriUtils.getDocumentUri(oldFile.getParentFile());
                        Uri newParentUri = UriUtils.getDocumentUri(destfile.getParentFile());

                        // Moving onto an existing name needs the old target renamed aside first,
                        // then deleted once the move succeeds.
                        if (!destfile.exists()) { // normal case

                            DocumentsContract.moveDocument(context.getContentResolver(), oldUri,
                                    oldParentUri, newParentUri);

                        } else { // non-normal case, ie. target file existed from before

                            // rename old target out of the way
                            File renamed = new File(destfile.getParent() + "/" + app.archive.FileUtils.addTimestampToName(destfile.getName()));

                            Uri renamedUri = UriUtils.getDocumentUri(renamed);

                            // The order matters: rename the target away, move the source, then
                            // delete the renamed copy.
                            try { // should work, rename target as renamed

                                DocumentsContract.renameDocument(context.getContentResolver(),
                                        newUri, renamed.getName());

                                // then move source to target place, not a rename but a move
                                DocumentsContract.moveDocument(context.getContentResolver(), oldUri,
                                        oldParentUri, newParentUri);

                                // remove the renamed (formerly target) once source is moved
                                DocumentsContract.deleteDocument(context.getContentResolver(),
                                        renamedUri);

                            } catch (FileNotFoundException | IllegalStateException ie) {

                                // reverting the rename(saf only)

                                DocumentsContract.renameDocument(context.getContentResolver(),
                                        renamedUri, destfile.getName());

                                // After the revert, the rethrown exception is caught below and the
                                // method returns false.
                                throw ie;


                            }
                        }
                    }
                } catch (FileNotFoundException | NullPointerException | IllegalStateException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        // A new File object is built so the size is read fresh after the move.
        File newFile = new File(destfile.getPath()); // redo file, 'cause meta stat

        // A missing source skips every step, and the result then reflects whatever is already at
        // the destination.
        return newFile.exists() && newFile.length() == length;
    }



    /**
     * Primary storage or writable paths are deleted as a local tree; anything else goes through
     * the document provider.
     */
    public boolean delete() {

        File f = new File(path);

        if(f.exists()) {
            if(FileUtils.isAccessiblePath(context, f.getPath())
                    || FileUtils.isWritableDirectory(f.getPath())) { // internal
                FileUtils.deleteLocalTree(context, path);
            } else { // not able to do normal operations, hand over to documentprovider(saf)
                try {
                    Uri oldUri = UriUtils.getDocumentUri(f);
                    DocumentsContract.deleteDocument(context.getContentResolver(), oldUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Success means the path is gone afterwards, whichever route was taken.
        f = new File(path); // redo file, 'cause meta stat
        return !f.exists();
    }

}
