// Stand-in for libavif's Android decoder org.aomedia.avif.android.AvifDecoder (its native library
// ndk_comicscreen_avif has no JVM build): it decodes nothing, so getInfo leaves the size at zero and
// callers take their other decoders.
package org.aomedia.avif.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class AvifDecoder {

    public static class Info {
        public int width;
        public int height;
    }

    public static boolean getInfo(ByteBuffer encoded, int length, Info info) {
        return false;
    }

    public static boolean decode(ByteBuffer encoded, int length, Bitmap bitmap) {
        return false;
    }
}
