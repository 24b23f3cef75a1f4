/*
 * Work starts as soon as the object is built. A background thread fetches the book into a temp
 * copy unless it is already local, unpacks its pages into a staging folder, renames that to the
 * download folder, and posts the boolean result to the main thread. fetch picks the transfer by
 * source number, unpack picks the archive format by the lowercased extension, and place and write
 * store each page. An IOException leaves no staging folder behind, and the temp copy is removed
 * whether the run succeeds or not.
 */
package com.veltazo.comicscreen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.archive.FileBrowser;
import app.archive.FileUtils;
import app.rar.RarArchive;
import app.reader.AppContext;
import app.reader.PathUtils;

import com.veltazo.compression.ndkrar.FileHeaderN;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches a book whole (from an SMB or FTP server, a content URI or a local path) and unpacks its
 * pages into the book's download folder, for books that can't be read in place. The listener
 * hears the end on the main thread: onComplete once the folder is there, onCancel on failure.
 */
public class ArchiveDownloader {

    public interface Listener {
        void onComplete();

        void onCancel();
    }

    /** The folder the pages of the book with this id (its size) are unpacked into. */
    public static String getDownloadPath(Context context, long id) {
        return PathUtils.getCachePath(context) + "download_" + id;
    }

    public ArchiveDownloader(final Activity activity, String rootPath, final int source, final long id, final String filePath,
                             final String folder, final String fileName, final String charset, final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(activity, source, id, filePath, folder, fileName, charset);
                // download blocks, so only its result crosses back to the main thread for the
                // listener.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.onComplete();
                        } else {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
        // A daemon thread does not keep the Java process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The pages go to a staging folder first, which becomes the download folder only when the
     * whole book is unpacked, so a broken run never looks like a finished download.
     */
    static boolean download(Context context, int source, long id, String filePath, String folder, String fileName,
                            String charset) {
        // The copy is named by id plus the file's base name, so books with different ids don't
        // share a temp copy.
        File copy = new File(PathUtils.getTempPath(context) + id + "_" + new File(fileName).getName());
        File target = new File(getDownloadPath(context, id));
        File staging = new File(target.getPath() + ".part");
        // Clears anything an earlier interrupted run left in staging before unpacking again.
        FileUtils.deleteRecursive(staging.getPath());
        try {
            // Source 1 is a local path read in place; every other source is fetched into the temp
            // copy first.
            File archive = source == 1 ? new File(filePath) : copy;
            if (source != 1) {
                copy.delete();
                fetch(context, source, filePath, folder, copy.getPath());
            }
            // A fetch that wrote nothing, or an empty file, ends the run as a failure without
            // unpacking.
            if (!archive.isFile() || archive.length() == 0L) {
                return false;
            }
            unpack(archive, fileName.toLowerCase(), charset, staging);
            // The old download folder is removed so the rename has a free path to move staging
            // onto; the rename's result is the run's result.
            FileUtils.deleteRecursive(target.getPath());
            return staging.renameTo(target);
        } catch (IOException | UnsatisfiedLinkError e) {
            e.printStackTrace();
            FileUtils.deleteRecursive(staging.getPath());
            return false;
        } finally {
            copy.delete();
        }
    }

    public static void fetch(Context context, int source, String filePath, String folder, String copyPath) throws IOException {
        AppContext appContext = AppContext.getInstance();
        // Sources 2, 5 and 3 use FileBrowser's web, SMB and FTP downloads. Source 4 reads the
        // content URI held in folder, not filePath. Any other number writes nothing, which
        // download then treats as a failure.
        if (source == 2) {
            new FileBrowser().downloadWebFile(filePath, copyPath, appContext);
        } else if (source == 5) {
            new FileBrowser().downloadSmbFile(filePath, copyPath, appContext);
        } else if (source == 3) {
            new FileBrowser().downloadFtpFile(filePath, copyPath, appContext);
        } else if (source == 4) {
            // The temp folder is created first, because FileOutputStream does not make parent
            // folders.
            new File(copyPath).getParentFile().mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(folder))) {
                write(in, new File(copyPath));
            }
        }
    }

    /** 7z, ZIP and RAR books; nested archives are skipped, as the extract dialog does. */
    private static void unpack(File archive, String name, String charset, File dir) throws IOException {
        dir.mkdirs();
        if (name.endsWith(".7z") || name.endsWith(".cb7")) {
            try (SevenZFile file = SevenZFile.builder().setFile(archive).get()) {
                for (SevenZArchiveEntry entry : file.getEntries()) {
                    if (!entry.isDirectory() && !FileUtils.isArchiveFile(entry.getName())) {
                        try (InputStream in = file.getInputStream(entry)) {
                            write(in, place(dir, entry.getName()));
                        }
                    }
                }
            }
        } else if (name.endsWith(".zip") || name.endsWith(".cbz")) {
            // Entry names are decoded with the given charset, or with UTF-8 when none is set.
            Charset names = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
            try (ZipFile file = new ZipFile(archive, names)) {
                for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory() && !FileUtils.isArchiveFile(entry.getName())) {
                        try (InputStream in = file.getInputStream(entry)) {
                            write(in, place(dir, entry.getName()));
                        }
                    }
                }
            }
        } else if (name.endsWith(".rar") || name.endsWith(".cbr")) {
            RarArchive rar = new RarArchive(archive);
            // Headers are listed before the handle is opened, and the handle is closed in finally
            // even when an entry fails.
            List<FileHeaderN> headers = rar.getFileHeaders();
            rar.openHandle();
            try {
                for (FileHeaderN header : headers) {
                    if (!header.isDirectory() && !FileUtils.isArchiveFile(header.getFileNameAuto())) {
                        rar.extractIfMissing(header, place(dir, header.getFileNameAuto()));
                    }
                }
            } finally {
                rar.close();
            }
        } else {
            // Any other extension fails the run through the catch in download.
            throw new IOException("not an archive: " + name);
        }
    }

    /** The file for an entry name; a name that would leave the folder (with "..") is refused. */
    private static File place(File dir, String entryName) throws IOException {
        File file = new File(dir, entryName);
        // The separator is appended so that a sibling such as download_5.part2 can't pass the
        // prefix test. For example, ../x.jpg resolves next to dir and is refused.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("entry outside the folder: " + entryName);
        }
        // Entry names that contain folders, such as ch1/001.jpg, need their parent folders made.
        file.getParentFile().mkdirs();
        return file;
    }

    private static void write(InputStream in, File file) throws IOException {
        // Only the output stream is closed here; the caller owns in and closes it.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[10240];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
