package app.image;

/**
 * What an image's header tells: its MIME type and its size in pixels (-1 when unknown).
 */
public class ImageInfo {
    public final String mimeType;
    public final int width;
    public final int height;

    public ImageInfo(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
