package app.image;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.common.SizedInputStream;
import app.fetch.BaseFetcher;
import app.fetch.Sources.UriScheme;

public class FileImageFetcher extends BaseFetcher {
    public FileImageFetcher(Context context) {
        super(context);
    }

    /**
     * Returns null when the file does not exist, leaving callers to deal with a missing stream.
     * The stream's size is taken from available() at the moment it is opened.
     */
    @Override
    protected InputStream openStream(String url, Object target) throws IOException {
        String path = UriScheme.FILE.toPath(url);
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            return new SizedInputStream(fileInputStream, fileInputStream.available());
        }
        return null;
    }
}
