/*
 * Stand-in for the modified edmodo cropper's CropImageView (not served): an ImageView with a crop
 * rectangle over its image, kept in image fractions (left, top, width, height), moved and resized
 * by touch, with an optional fixed aspect ratio, and the cropped bitmap. Only the members the app
 * calls, under the names it calls them (k, l, m are the cropper's obfuscated members).
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final RectF initRect = new RectF(0f, 0f, 1f, 1f);
    /** The crop window in image fractions: left, top, right, bottom. */
    private final RectF crop = new RectF(0f, 0f, 1f, 1f);
    private final Paint paint = new Paint();
    private int guidelines = 1;
    private int minCropLength = 0;
    private boolean fixedAspect = false;
    private int aspectX = 1, aspectY = 1;
    private float lastX, lastY;
    private int dragEdges;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    /** 0 never shows the thirds, 1 while touching, 2 always. */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
    }

    /** The rectangle to start from, as image fractions (left, top, width, height). */
    public void setInitRect(RectF rect) {
        initRect.set(rect);
    }

    public void setMinCropLength(int length) {
        minCropLength = Math.max(0, length);
    }

    /** Puts the crop window back to the initial rectangle. */
    public void m() {
        crop.set(initRect.left, initRect.top, initRect.left + initRect.width(), initRect.top + initRect.height());
        clamp();
        invalidate();
    }

    /** Clears the aspect ratio to 1:1 before a new one is set. */
    public void k() {
        aspectX = 1;
        aspectY = 1;
    }

    /** Sets the aspect ratio (width, height) that a fixed crop window keeps. */
    public void l(int x, int y) {
        if (x <= 0 || y <= 0) throw new IllegalArgumentException("aspect ratio must be positive");
        aspectX = x;
        aspectY = y;
        if (fixedAspect) applyAspect();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspect = fixed;
        if (fixed) applyAspect();
        invalidate();
    }

    /** The crop window: left, top, width, height as image fractions, then its size in pixels. */
    public float[] getCroppedImageRectF() {
        int[] size = imageSize();
        return new float[] {crop.left, crop.top, crop.width(), crop.height(),
                crop.width() * size[0], crop.height() * size[1]};
    }

    /** The part of the image inside the crop window, or null without a bitmap. */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        if (!(d instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        int x = Math.round(crop.left * bitmap.getWidth()), y = Math.round(crop.top * bitmap.getHeight());
        int w = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(crop.width() * bitmap.getWidth())));
        int h = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(crop.height() * bitmap.getHeight())));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private int[] imageSize() {
        Drawable d = getDrawable();
        if (d == null) return new int[] {0, 0};
        return new int[] {Math.max(0, d.getIntrinsicWidth()), Math.max(0, d.getIntrinsicHeight())};
    }

    /** Shrinks the window around its centre to the aspect ratio, in image pixels. */
    private void applyAspect() {
        int[] size = imageSize();
        if (size[0] == 0 || size[1] == 0) return;
        float w = crop.width() * size[0], h = crop.height() * size[1];
        float target = (float) aspectX / aspectY;
        if (w / h > target) w = h * target;
        else h = w / target;
        float cx = crop.centerX(), cy = crop.centerY();
        float fw = w / size[0] / 2f, fh = h / size[1] / 2f;
        crop.set(cx - fw, cy - fh, cx + fw, cy + fh);
        clamp();
    }

    /** Keeps the window inside the image and no smaller than the minimum length on screen. */
    private void clamp() {
        RectF image = imageOnScreen();
        float minW = 0f, minH = 0f;
        if (image != null && image.width() > 0 && image.height() > 0) {
            minW = Math.min(1f, minCropLength / image.width());
            minH = Math.min(1f, minCropLength / image.height());
        }
        if (crop.width() < minW) crop.right = crop.left + minW;
        if (crop.height() < minH) crop.bottom = crop.top + minH;
        if (crop.width() > 1f) crop.set(0f, crop.top, 1f, crop.bottom);
        if (crop.height() > 1f) crop.set(crop.left, 0f, crop.right, 1f);
        if (crop.left < 0f) crop.offset(-crop.left, 0f);
        if (crop.top < 0f) crop.offset(0f, -crop.top);
        if (crop.right > 1f) crop.offset(1f - crop.right, 0f);
        if (crop.bottom > 1f) crop.offset(0f, 1f - crop.bottom);
    }

    private RectF imageOnScreen() {
        int[] size = imageSize();
        if (size[0] == 0 || size[1] == 0) return null;
        RectF r = new RectF(0, 0, size[0], size[1]);
        Matrix m = getImageMatrix();
        m.mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF image = imageOnScreen();
        if (image == null || !isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Near an edge (within 24 px) that edge moves; inside, the whole window moves.
                float l = image.left + crop.left * image.width(), r = image.left + crop.right * image.width();
                float t = image.top + crop.top * image.height(), b = image.top + crop.bottom * image.height();
                dragEdges = 0;
                if (Math.abs(x - l) < 24) dragEdges |= 1;
                if (Math.abs(x - r) < 24) dragEdges |= 4;
                if (Math.abs(y - t) < 24) dragEdges |= 2;
                if (Math.abs(y - b) < 24) dragEdges |= 8;
                if (dragEdges == 0 && (x < l || x > r || y < t || y > b)) return false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = (x - lastX) / image.width(), dy = (y - lastY) / image.height();
                if (dragEdges == 0) crop.offset(dx, dy);
                if ((dragEdges & 1) != 0) crop.left = Math.min(crop.left + dx, crop.right);
                if ((dragEdges & 4) != 0) crop.right = Math.max(crop.right + dx, crop.left);
                if ((dragEdges & 2) != 0) crop.top = Math.min(crop.top + dy, crop.bottom);
                if ((dragEdges & 8) != 0) crop.bottom = Math.max(crop.bottom + dy, crop.top);
                if (fixedAspect && dragEdges != 0) applyAspect();
                clamp();
                invalidate();
                break;
            }
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF image = imageOnScreen();
        if (image == null) return;
        float l = image.left + crop.left * image.width(), r = image.left + crop.right * image.width();
        float t = image.top + crop.top * image.height(), b = image.top + crop.bottom * image.height();
        canvas.drawRect(l, t, r, b, paint);
        if (guidelines == 2) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(l + (r - l) * i / 3f, t, l + (r - l) * i / 3f, b, paint);
                canvas.drawLine(l, t + (b - t) * i / 3f, r, t + (b - t) * i / 3f, paint);
            }
        }
    }
}
