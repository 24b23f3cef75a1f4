/*
 * Describes one FTP-backed volume by path and length, and opens a new SeekableFile on request,
 * using the primary FTP client when mode is 0 and the secondary client for any other value.
 */
package archive.cache;

import app.prefs2.ItemChooser;
import app.reader.AppContext;
import maxZoom.Archive;
import maxZoom.ArchiveEntry;
import net.socket.FtpClient;
import io.SeekableSource;

public class FileEntry implements ArchiveEntry {
    private final Archive archive;
    private final String path;
    /**
     * Length comes from the caller rather than from the server; createSource passes it on to the
     * reader.
     */
    private final long length;
    private final int mode;

    public FileEntry(Archive archive, ItemChooser file, long length, int mode) {
        this.archive = archive;
        this.path = file.getPath();
        this.length = length;
        this.mode = mode;
    }

    @Override
    public SeekableSource createSource() {
        AppContext context = AppContext.getInstance();
        // Passed to SeekableFile as its retry argument.
        int canRetry = context.getFtpBlockSize();
        FtpClient client;
        if (mode == 0) {
            client = context.getFtpClient();
        } else {
            client = context.getSecondaryFtpClient();
        }
        // The block size is read on every call, so a changed setting applies to the next source
        // created.
        return new SeekableFile(client, path, length, canRetry);
    }

    public String getPath() {
        return path;
    }

    @Override
    public long getLength() {
        return length;
    }
}
