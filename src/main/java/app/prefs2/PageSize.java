package app.prefs2;

/**
 * A width and height in pixels, of a page or of the box it is fitted into.
 */
public class PageSize {
    private final int width;
    private final int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
