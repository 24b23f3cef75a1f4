/*
 * Wraps an Archive around one of four entry loaders (local file, SMB volume, ItemChooser-based FTP
 * file, or content Uri) and keeps the first volume's length. For non-local loaders, initHeaders
 * goes through loadHeaders, which reuses header bytes saved in SharedPreferences chosen by that
 * length, or parses the headers and saves them. extract wraps the base extraction: for FileEntry
 * sources it may skip a node's header bytes first and closes the source afterwards. On failure it
 * invalidates the output file and may show a one-time corrupt-archive toast.
 */
package archive.cache;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;


import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import app.prefs2.ItemChooser;
import app.reader.AppContextHolder;
import app.reader.PathUtils;
import maxZoom.Archive;
import exception.PhotoException;
import local.LocalFileEntryLoader;
import io.SeekableSource;
import com.github.junrar.rarfile.BaseBlock;
import com.veltazo.comicscreen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

public class CachedArchive extends Archive {
    /**
     * Length of the first volume; it selects the preferences set that caches the parsed headers.
     */
    private final long volumeLength;
    /**
     * Set once the corrupt-archive toast has been shown or posted, so later failures on this
     * instance show nothing.
     */
    private boolean errorShown;

    public CachedArchive(File file) {
        super(new LocalFileEntryLoader(file), null);
        this.volumeLength = file.length();
    }

    public CachedArchive(SmbFile file) throws SmbException {
        super(new VolumeFileEntryLoader(file), null);
        this.volumeLength = file.length();
    }

    public CachedArchive(ItemChooser file, long length, int mode) {
        super(new FileEntryLoader(file, length, mode), null);
        this.volumeLength = length;
    }

    public CachedArchive(Uri uri, long volumeLength) {
        super(new UriEntryLoader(uri, volumeLength), null);
        this.volumeLength = volumeLength;
    }

    /**
     * Toast must be shown on the main thread, so when called from another thread the toast is
     * posted through a Handler bound to the main looper.
     */
    private void notifyCorrupt() {
        if (errorShown) {
            return;
        }

        final Context context = AppContextHolder.getContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, context.getResources().getString(R.string.corrupted_archive), Toast.LENGTH_LONG).show();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.corrupted_archive), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Set right after posting, not when the toast appears, so a second failure before the
        // posted toast runs still counts as already shown.
        errorShown = true;
    }

    // Parsed headers are kept in preferences keyed by the volume length.
    private void loadHeaders(long volumeSize) throws IOException, PhotoException {
        Context context = AppContextHolder.getContext();
        SharedPreferences prefs = PathUtils.getChPrefs(context, volumeSize);

        // On the first open the base class parses the headers and the raw bytes are saved
        // Base64-encoded; later opens with the same length decode and restore them instead of
        // parsing again.
        boolean headersStored = prefs.contains("head_arry");
        if (!headersStored) {
            super.initHeaders();
            if (hasHeaders() && getHeaderBytes() != null) {
                String base64 = Base64.encodeToString(getHeaderBytes(), Base64.NO_WRAP);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("head_arry", base64);
                editor.apply();
            }
        } else {
            String base64 = prefs.getString("head_arry", "");
            byte[] headers = Base64.decode(base64, Base64.NO_WRAP);
            super.restoreHeaders(headers);
            // If the stored bytes yield no headers, they are parsed from the source; this branch
            // does not write the new bytes back.
            if (!hasHeaders()) {
                super.initHeaders();
            }
        }
    }

    @Override
    public synchronized void extract(BaseBlock node, OutputStream out, String filePath, boolean closeOutput) throws PhotoException {
        // Only FileEntry sources get the header skip here and the close in the finally block.
        if (super.getCurrentEntry() instanceof FileEntry) {
            SeekableSource source = super.getSource();

            // Consume the node's header bytes when the source sits right at the node.
            try {
                // Example: node at 4096 with header size 32 and source at 4096, so 32 bytes are
                // read and dropped, leaving the source at 4128; at any other position nothing is
                // read.
                if (source.position() == node.getPositionInFile()) {
                    byte[] buffer = new byte[node.getHeaderSize()];
                    source.read(buffer, 0, buffer.length);
                }
            } catch (IOException e) {
                // A failed skip is only logged, and extraction still goes ahead.
                e.printStackTrace();
            }
        }

        try {
            super.extract(node, out, filePath, closeOutput);
        } catch (PhotoException e) {
            //Invalidate or delete file
            if (filePath != null) {
                File extracted = new File(filePath);
                // setLastModified returns false when the time can't be changed; only then is the
                // partial file deleted.
                boolean invalidated = extracted.setLastModified(0);
                if (!invalidated) {
                    extracted.delete();
                }
            }
            // Only calls with closeOutput set can raise the toast, and only for CRC, bad-archive
            // or unknown errors; the exception is rethrown in every case.
            if (closeOutput) {
                PhotoException.ErrorType error = e.getType();
                if (error == PhotoException.ErrorType.crcError ||
                        error == PhotoException.ErrorType.badRarArchive ||
                        error == PhotoException.ErrorType.unkownError) {
                    notifyCorrupt();
                }
            }
            throw e;
        } finally {
            // The FileEntry source is closed after each extraction, whether it succeeds or fails;
            // getSource creates a new one when the current SeekableFile reports that it is not
            // valid.
            if (super.getCurrentEntry() instanceof FileEntry) {
                try {
                    getSource().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void initHeaders() throws IOException, PhotoException {
        // Local files always parse headers directly and skip the preferences cache.
        if (getEntryLoader() instanceof LocalFileEntryLoader) {
            super.initHeaders();
            return;
        }

        loadHeaders(volumeLength);
    }

    @Override
    public SeekableSource getSource() {
        // Only a SeekableFile that reports invalid is replaced with a new source from the current
        // entry; other source types are returned unchanged, and if creation throws, the old source
        // is returned.
        if (source instanceof SeekableFile && (source == null || !((SeekableFile) source).isValid())) {
            try {
                source = getCurrentEntry().createSource();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return source;
    }
}
