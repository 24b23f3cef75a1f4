package app.pdf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.reader.AppContext;
import app.reader.PathUtils;

/**
 * A PDF on an FTP server. FTP gives pdfium no reads at an offset, so the file is copied into the
 * cache folder once, named by its size, and opened there.
 */
public class FolderCopier extends FileCopier {
    private final long fileSize;

    public FolderCopier(String path, long fileSize) {
        super(path);
        this.fileSize = fileSize;
    }

    @Override
    public void open(Context context, int i, int begin) throws IOException {
        File local = new File(PathUtils.getCachePath(context), fileSize + ".pdf");
        if (local.length() != fileSize) {
            local.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(local)) {
                AppContext.getInstance().getSecondaryFtpClient().downloadFile(path, out);
            }
        }
        path = local.getPath();
        super.open(context, i, begin);
    }
}
