// Stand-in for org.aomedia.avif.android.avis.AvisImage (native AVIF library, no JVM build): the size
// of a decoded frame.
package org.aomedia.avif.android.avis;

public class AvisImage {
    private final int width;
    private final int height;

    public AvisImage(int width, int height) {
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
