/*
 * Gives one read interface over either a plain file path or a content URI string. For content
 * paths the constructor opens a ParcelFileDescriptor through the content resolver, and exists,
 * isReadable and getLength read its stat size; for plain paths they ask java.io.File.
 * getFileDescriptor hands out raw descriptors and keeps the ParcelFileDescriptor behind each in
 * the descriptor field, which close() releases.
 */
package app.prefs2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.archive.UriUtils;
import app.reader.AppContextHolder;

public class FileObject {

    final String path;
    File file;
    ParcelFileDescriptor descriptor;
    boolean needsReopen, isContent = false;

    public FileObject(String webPath) {

        this.path = webPath;

        if (path.toLowerCase().startsWith("content")) {

            isContent = true;

            try {
                Context context = AppContextHolder.getContext();
                Uri uri = Uri.parse(webPath);
                descriptor = context.getContentResolver().openFileDescriptor(uri,
                        UriUtils.getOpenMode(context, uri));
            } catch (SecurityException | FileNotFoundException |
                     IllegalArgumentException e) {
                // Open failures are logged, not thrown; descriptor stays null, so exists and
                // isReadable return false and getLength returns 0.
                Log.e("debug FileObject", "SecurityException, FileNotFoundException " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            file = new File(webPath);
        }
    }

    public boolean isReadable() {
        boolean result = false;
        if (isContent) {
            if (descriptor != null) {
                try {
                    // Content counts as readable only with a positive stat size; an empty
                    // document, or an unknown size reported as -1, gives false.
                    if(descriptor.getStatSize() > 0) result = true;

                } catch (SecurityException ignore) {

                }
            }
        } else {
            result = file.canRead();
        }
        return result;
    }

    public void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean exists() {
        boolean result = false;
        if (isContent) {
            if (descriptor != null) {
                try {
                    if (descriptor.getStatSize() > 0) result = true;

                } catch (SecurityException ignore) {

                }
            }

        } else {
            result = file.exists();
        }
        return result;
    }

    /**
     * Synchronized so a reopen and the handout that follows cannot interleave with another caller
     * on the same object.
     */
    public synchronized FileDescriptor getFileDescriptor() throws FileNotFoundException {
        if (isContent) {

            // check if we are content, and if so, if we need to reopen new filehandle
            if (needsReopen) {
                // The first call uses the descriptor opened by the constructor; every later call
                // closes it here and opens a fresh one, which invalidates any FileDescriptor an
                // earlier call returned.
                try {
                    if (descriptor != null) descriptor.close();
                    descriptor = null;
                    Context c = AppContextHolder.getContext();
                    Uri uri = Uri.parse(path);
                    descriptor = c.getContentResolver().openFileDescriptor(uri,
                            UriUtils.getOpenMode(c, uri));
                } catch (Exception e) {
                    // A failed reopen leaves no descriptor, so the call below reports it missing.
                    descriptor = null;
                    e.printStackTrace();
                }
            }

            if(descriptor != null) {
                if(descriptor.getFileDescriptor() != null) {
                    // Marks the handed-out descriptor as used, so the next call reopens instead of
                    // sharing it.
                    needsReopen = true;
                    return descriptor.getFileDescriptor();
                } else {
                    throw new FileNotFoundException("pfd.getFileDescriptor() == null");
                }
            } else {
                throw new FileNotFoundException("pfd == null");
            }
        } else {
            // A new read-only descriptor per call for plain files; its ParcelFileDescriptor is
            // kept, replacing the previous one, so close() releases it.
            close();
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return descriptor.getFileDescriptor();
        }
    }

    public String getName() {
        return new File(path).getName();
    }

    public String getPath() {
        return path;
    }

    public boolean isContent() {
        return isContent;
    }

    public long getLength() {
        long size = 0;
        if (isContent) {
            if (descriptor != null) {
                try {
                    // May be -1 when the provider reports no size; that value is returned
                    // unchanged.
                    size = descriptor.getStatSize();
                } catch (SecurityException e) {

                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

}
