package app.prefs2;

import android.graphics.Rect;

/**
 * A rectangle of a page image (left, top, width, height), used for crops, split halves and tiles.
 * A region counts as a crop once it has been set after creation.
 */
public class ImageRegion {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean cropped;
    private int cacheSize;

    public ImageRegion() {
    }

    public ImageRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        cropped = true;
    }

    public void setBounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public boolean hasCrop() {
        return cropped;
    }

    public Rect getCropRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }
}
