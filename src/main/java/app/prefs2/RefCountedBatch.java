/*
 * Groups a list of items under a key, label and value, with a reference counter that acquire() and
 * release() step by one.
 */
package app.prefs2;

import java.util.ArrayList;

public class RefCountedBatch {
    private final String key;
    private final String label;
    private final String value;
    private final ArrayList items;
    private int refCount = 0;

    public RefCountedBatch(String key, String label, String value, ArrayList items) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.items = items;
    }

    public ArrayList getItems() { return this.items; }
    public String getLabel() { return this.label; }
    public String getValue() { return this.value; }
    public String getKey() { return this.key; }
    /**
     * No bounds or locking: an unmatched release() takes the count below zero.
     */
    public void release() { refCount--; }
    public void acquire() { refCount++; }
    public int getRefCount() { return this.refCount; }
}
