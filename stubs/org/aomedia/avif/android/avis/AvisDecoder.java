// Stand-in for the animated AVIF decoder org.aomedia.avif.android.avis.AvisDecoder (native library
// ndk_comicscreen_avif, no JVM build): no data can be decoded, so fromByteArray gives no decoder.
package org.aomedia.avif.android.avis;

import android.graphics.Bitmap;

public class AvisDecoder {

    public static AvisDecoder fromByteArray(byte[] data) {
        return null;
    }

    public AvisImage getImage() {
        return null;
    }

    public int getImageCount() {
        return 0;
    }

    public boolean nextImage() {
        return false;
    }

    public void getFrame(Bitmap bitmap) {
    }

    public void destroy() {
    }
}
