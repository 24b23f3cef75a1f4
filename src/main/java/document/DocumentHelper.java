package document;

import app.archive.FileUtils;
import app.prefs.ComicItem;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Covers of 7z books: the first image in name order is written out as the list's thumbnail.
 */
public class DocumentHelper {

    public static void extractCover(ComicItem item, String dir, String name) throws IOException {
        try (SevenZFile archive = SevenZFile.builder().setFile(new File(item.filePath)).get()) {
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
        }
    }
}
