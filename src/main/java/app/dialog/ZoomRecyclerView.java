/*
 * Turns a RecyclerView into a pinch-zoomable, pannable surface by drawing every child through one
 * shared matrix that holds only scale and translation. Touch events feed a ScaleGestureDetector on
 * multi-finger input and pan the matrix on single-finger moves, while RecyclerView scrolling still
 * gets single-finger gestures. Every change goes through clampToBounds or recentring, then
 * invalidates both the list and any tile or animated images. ZoomAnimator eases the scale to a
 * target, and subclasses learn the final scale through onScaleChanged.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.comicscreen.R;

import app.image.AnimatedImageDrawable2;
import app.pdf.TileDrawable;

public abstract class ZoomRecyclerView extends RecyclerView {

    /**
     * Upper and lower limits checked only in ScaleListener.onScale; animations and the matrix
     * itself are not bounded by them.
     */
    private final float maxScale = 3f;

    private final float minScale = 0.20f;

    /**
     * Set on ACTION_DOWN and compared with pointerUpTime: pointerUpTime < downTime means no
     * secondary finger has lifted since the gesture began.
     */
    private long downTime;

    private long pointerUpTime;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Holds only scale and translation; dispatchDraw, panning, flings and getCurrentScale all read
     * MSCALE_X and MTRANS_X/Y from it.
     */
    private Matrix scaleMatrix = new Matrix();

    protected abstract void onScaleChanged(float scale);

    /**
     * Moves the scale from startScale to endScale over 200 ms, reposting itself each animation
     * frame until the eased fraction reaches 1.
     */
    private class ZoomAnimator implements Runnable {

        private final float focusX, focusY;

        private final long startTime;

        private final float startScale, endScale;

        public ZoomAnimator(float startScale, float endScale, float focusX, float focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
            startTime = System.currentTimeMillis();
            this.startScale = startScale;
            this.endScale = endScale;
        }

        /**
         * Elapsed time over 200 ms, capped at 1 and then eased; at 100 ms the raw fraction is 0.5.
         */
        private float getInterpolation() {
            float t = 1f * (System.currentTimeMillis() - startTime) / 200;
            t = Math.min(1f, t);
            t = interpolator.getInterpolation(t);
            return t;
        }

        @Override
        public void run() {
            float t = getInterpolation();
            float scale = startScale + (endScale - startScale) * t;
            // Converts the absolute target into a relative factor for postScale: going from 0.5 to
            // 1 at t=0.5 gives 0.75, and at a current scale of 0.6 the factor is 1.25.
            float deltaScale = scale / getCurrentScale();
            applyScale(deltaScale, focusX, focusY);
            if (t < 1f) {
                postOnAnimation(this);
            } else if (t == 1f) {
                // After zooming back to exactly 1, the matrix is reset so that no leftover
                // translation remains.
                if (endScale == 1) {
                    resetScaleMatrix();
                }
            }
        }
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * At scale 1 or more, shifts content so its scaled edges cover the view: at scale 2, width
     * 1000 and transX 100, it shifts by -100; a right edge at 1900 is left alone. Below scale 1 it
     * does nothing.
     */
    private void clampToBounds() {
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float scaledWidth = scale * getMeasuredWidth();
        float scaledHeight = scale * getMeasuredHeight();
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float rightX = transX + scaledWidth;
        float bottomY = transY + scaledHeight;
        if (scale >= 1f) {
            if (0 < transX) {
                scaleMatrix.postTranslate(-transX, 0);
            }
            if (rightX < getMeasuredWidth()) {
                scaleMatrix.postTranslate(getMeasuredWidth() - rightX, 0);
            }
            if (0 < transY) {
                scaleMatrix.postTranslate(0, -transY);
            }
            if (bottomY < getMeasuredHeight()) {
                scaleMatrix.postTranslate(0, getMeasuredHeight() - bottomY);
            }
        }
    }

    private int signOf(float d) {
        if (d > 0) {
            return 1;
        } else if (d < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Walks the holders from the first to the last visible position and redraws ImageViews whose drawable is
     * AnimatedImageDrawable2 or TileDrawable, besides the list's own invalidate.
     */
    private void invalidateImageViews() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {
            ViewHolder vh = findViewHolderForAdapterPosition(i);
            if (vh == null) continue;
            View imgView = vh.itemView.findViewById(R.id.imgId);
            if (imgView != null && imgView instanceof ImageView) {
                if (((ImageView)imgView).getDrawable() instanceof AnimatedImageDrawable2) {
                    imgView.invalidate();
                } else if (((ImageView)imgView).getDrawable() instanceof TileDrawable) {
                    imgView.invalidate();
                }
            }
        }
    }

    /**
     * Scales about the focus, then clamps when zoomed in, or recentres when at or below 1 so a
     * shrunken page stays in the middle.
     */
    private void applyScale(float deltaScale, float focusX, float focusY) {
        scaleMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
        if (1f < getCurrentScale()) {
            clampToBounds();
        } else {
            float[] values = new float[9];
            scaleMatrix.getValues(values);
            float scale = values[Matrix.MSCALE_X];
            float scaledWidth = scale * getMeasuredWidth();
            float scaledHeight = scale * getMeasuredHeight();
            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];
            float rightX = transX + scaledWidth;
            float bottomY = transY + scaledHeight;
            // Centre of the scaled content; the translation below moves it onto the view centre.
            float centerX = (transX + rightX) / 2f;
            float centerY = (transY + bottomY) / 2f;
            scaleMatrix.postTranslate(getMeasuredWidth() / 2 - centerX,
                    getMeasuredHeight() / 2 - centerY);
        }
        invalidate();
        invalidateImageViews();
    }

    /**
     * When zoomed in, divides the velocity by the scale squared and rounds away from zero so a
     * non-zero value stays non-zero: 1000 at scale 2 becomes 250. Values of magnitude 1 or less
     * pass through unchanged.
     */
    @Override
    public void offsetChildrenHorizontal(int velocityX) {
        if (1f < getCurrentScale()) {
            if (Math.abs(velocityX) <= 1) {
                super.offsetChildrenHorizontal(velocityX);
                return;
            }
            float scale = velocityX / getCurrentScale() / getCurrentScale();
            super.offsetChildrenHorizontal(velocityX > 0 ? (int) Math.ceil(scale) : (int) Math.floor(scale));
        } else {
            super.offsetChildrenHorizontal(velocityX);
        }
    }

    /**
     * Same as offsetChildrenHorizontal but divides by the scale only once: 1000 at scale 2 becomes 500, and -3 at scale
     * 2 becomes -2.
     */
    @Override
    public final void offsetChildrenVertical(int velocityY) {
        if (1f < getCurrentScale()) {
            if (Math.abs(velocityY) <= 1) {
                super.offsetChildrenVertical(velocityY);
                return;
            }
            float scale = velocityY / getCurrentScale();
            super.offsetChildrenVertical(velocityY > 0 ? (int) Math.ceil(scale) : (int) Math.floor(scale));
        } else {
            super.offsetChildrenVertical(velocityY);
        }
    }

    /**
     * Ratio of drawable aspect to view aspect when the drawable is relatively wider, else
     * fitScale/100. A 2000x1000 drawable in a 1000x2000 view gives 2 / 0.5 = 4.
     */
    public float getFitScale(Drawable drawable, float fitScale) {
        float dw = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        float sw = (float) getMeasuredWidth() / getMeasuredHeight();
        float scale = (dw > sw)?(dw / sw):(fitScale / 100f);
        // A zero intrinsic height or zero view size gives NaN or infinity, and any ratio at or
        // under 1 falls back to fitScale/100.
        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 1f) {
            return fitScale / 100f;
        }
        return scale;
    }

    public void resetScaleMatrix() {
        // the empty source rect leaves the matrix reset to identity
        RectF rect = new RectF();
        scaleMatrix.mapRect(rect);
        RectF rect2 = new RectF(0, 0, getWidth(), getHeight());
        scaleMatrix.setRectToRect(rect, rect2, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Animates from the current scale to endScale around the given focus point.
     */
    public void zoomTo(float endScale, float focusX, float focusY) {
        ZoomAnimator zoomAnimator = new ZoomAnimator(getCurrentScale(), endScale, focusX, focusY);
        post(zoomAnimator);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        // Only translation and X/Y scale are applied, translation first so it stays in screen
        // pixels; save/restore keeps the transform from affecting later drawing.
        canvas.save();
        canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public float getCurrentScale() {
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public Matrix getScaleMatrix() {
        return scaleMatrix;
    }

    private ScaleGestureDetector scaleDetector;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created here, and onTouchEvent relies on it already being set.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    private float lastTouchX;

    private float lastTouchY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector only sees events while two or more fingers are down, so single-finger
        // gestures never start a scale.
        if (ev.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downTime = ev.getDownTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed in and with one finger; the deltas are damped
                // by 1.25, so 50 px of finger travel moves the content 40 px.
                if ((1f < getCurrentScale()) && ev.getPointerCount() == 1) {
                    float x = ev.getX();
                    float y = ev.getY();
                    // -1 marks that there is no previous point, so the first move after a reset
                    // gives zero delta.
                    if (lastTouchX == -1) lastTouchX = x;
                    if (lastTouchY == -1) lastTouchY = y;
                    float deltaX = x - lastTouchX;
                    float deltaY = y - lastTouchY;
                    int vdir = signOf(deltaY);
                    float adjustX = deltaX / 1.25f;
                    float adjustY = deltaY / 1.25f;
                    // In a plain one-finger gesture, if the list can still scroll the way the
                    // finger pushes, vertical movement is left to RecyclerView scrolling and only
                    // horizontal panning is applied.
                    if (pointerUpTime < downTime) {
                        if (canScrollVertically(-vdir)) {
                            scaleMatrix.postTranslate(adjustX, 0);
                        } else {
                            scaleMatrix.postTranslate(adjustX, adjustY);
                        }
                    } else {
                        scaleMatrix.postTranslate(adjustX, adjustY);
                    }
                    clampToBounds();
                    lastTouchX = x;
                    lastTouchY = y;
                    invalidate();
                    invalidateImageViews();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Recording this time stops the rest of the gesture from reaching
                // super.onTouchEvent, so lifting one finger after a pinch does not scroll the
                // list.
                pointerUpTime = ev.getEventTime();
                lastTouchX = -1;
                lastTouchY = -1;
                break;
            case MotionEvent.ACTION_UP:
                // Releasing while shrunk below 1 animates back to 1 around the view centre.
                if (getCurrentScale() < 1f) {
                    ZoomAnimator zoomAnimator = new ZoomAnimator(getCurrentScale(), 1f, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                    post(zoomAnimator);
                }
                lastTouchX = -1;
                lastTouchY = -1;
                break;
        }
        if (1 >= ev.getPointerCount() && pointerUpTime < downTime) {
            super.onTouchEvent(ev);
        }
        // Always consumes the event, whether or not RecyclerView handling ran.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentScale = getCurrentScale();
            // Ignores pinches that would push further past the limits, but still consumes the
            // event.
            if (currentScale < minScale && detector.getScaleFactor() < 1.0f) return true;
            if (maxScale < currentScale && 1.0f < detector.getScaleFactor()) return true;
            float mm = 1.35f;
            // Damps the detector factor by 1.35: a factor of 1.27 becomes 1.2, and 0.73 becomes
            // 0.8.
            float scale = (detector.getScaleFactor() - 1.0f) / mm + 1.0f;
            // Zoomed in, the scale follows the fingers' focus and is clamped; otherwise it is
            // taken about the view centre so the page stays centred.
            if (1f < currentScale) {
                scaleMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                clampToBounds();
            } else {
                scaleMatrix.postScale(scale, scale,
                        getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            }
            invalidate();
            invalidateImageViews();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Reports the resulting scale to the subclass once the pinch ends.
            onScaleChanged(getCurrentScale());
        }
    }

}
