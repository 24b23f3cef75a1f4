// Stand-in for org.aomedia.avif.android.avis.AvisSequenceDrawable (native AVIF library, no JVM
// build): an animation drawable that has no frames to draw.
package org.aomedia.avif.android.avis;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Keeps the decoder, loop behavior and crop rectangle it is given without reading them, and its
 * draw, alpha and color-filter calls do nothing.
 */
public class AvisSequenceDrawable extends Drawable {
    private final AvisDecoder decoder;
    private int loopBehavior;
    private Rect cropRect;

    public AvisSequenceDrawable(AvisDecoder decoder) {
        this.decoder = decoder;
    }

    public void setLoopBehavior(int loopBehavior) {
        this.loopBehavior = loopBehavior;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
