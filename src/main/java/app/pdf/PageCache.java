/*
 * An LRU cache of integers whose values are passed to PdfCore.closePage as page numbers; a page is
 * closed only when size pressure evicts it, not on explicit removal or replacement.
 */
package app.pdf;

import android.util.LruCache;

public class PageCache extends LruCache<Integer, Integer> {
  PdfCore document;

  public PageCache(PdfCore document, int size) {
    super(size);
    this.document = document;
  }

  @Override
  protected void entryRemoved(boolean evicted, Integer key, Integer oldValue, Integer newValue) {
    super.entryRemoved(evicted, key, oldValue, newValue);
    if (evicted) {
      document.closePage(oldValue);
    }
  }
}
