package pager;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.shockwave.pdfium.PdfDocument;

/**
 * A page view that takes the reader's gestures and knows the PDF links under a touch.
 */
public interface GestureTarget {

	void setGestureDetector(GestureDetector gestureDetector);

	PdfDocument.Link getLinkAt(MotionEvent event);

	boolean isOnLink(MotionEvent event);
}
