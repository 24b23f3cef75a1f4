package document;

import android.content.Context;

import app.archive.FileUtils;
import app.prefs.ComicItem;
import app.reader.AppContextHolder;
import app.reader.PathUtils;

import com.veltazo.comicscreen.ArchiveDownloader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Covers of 7z books: the first image in name order is written out as the list's thumbnail. A
 * book on a server or in a document tree is fetched whole into the temp folder first, as the
 * reader's download does (an FTP fetch holds the shared session), and the copy is removed after.
 */
public class DocumentHelper {

    public static void extractCover(ComicItem item, String dir, String name) throws IOException {
        Context context = AppContextHolder.getContext();
        File book = item.source == 1 ? new File(item.filePath) : new File(PathUtils.getTempPath(context) + "cover_" + item.id);
        if (item.source != 1) {
            book.delete();
            ArchiveDownloader.fetch(context, item.source, item.filePath, item.folder, book.getPath());
        }
        try (SevenZFile archive = SevenZFile.builder().setFile(book).get()) {
            SevenZArchiveEntry cover = null;
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                if (!entry.isDirectory() && FileUtils.isImageFile(entry.getName())
                        && (cover == null || entry.getName().compareTo(cover.getName()) < 0)) {
                    cover = entry;
                }
            }
            if (cover == null) {
                return;
            }
            new File(dir).mkdirs();
            try (InputStream in = archive.getInputStream(cover);
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            if (item.source != 1) {
                book.delete();
            }
        }
    }
}
