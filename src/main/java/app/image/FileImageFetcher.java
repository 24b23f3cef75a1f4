package app.image;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

public class FileImageFetcher extends BaseImageDownloader {
    public FileImageFetcher(Context context) {
        super(context);
    }

    /**
     * Returns null when the file does not exist, leaving callers to deal with a missing stream.
     * The stream's size is taken from available() at the moment it is opened.
     */
    @Override
    public InputStream getStream(String url, Object target) throws IOException {
        String path = Scheme.ofUri(url) == Scheme.FILE ? Scheme.FILE.crop(url) : url;
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            return new ContentLengthInputStream(fileInputStream, fileInputStream.available());
        }
        return null;
    }
}
