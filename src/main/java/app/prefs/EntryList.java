/*
 * A list of PropertyBag rows that is searched by numeric property code. getProperty boxes each
 * value as an Integer, Long or String, and every lookup compares with equals and returns a
 * caller-given default when no row matches. The clone helpers copy rows one by one.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.Iterator;

public class EntryList extends ArrayList<PropertyBag> {
    public EntryList() {
    }

    public EntryList(int size) {
        super(size);
    }

    /**
     * Each row is copied with PropertyBag.clone, so edits to the copies leave this list's rows
     * unchanged; String fields are shared.
     */
    public EntryList cloneAll() {
        EntryList clones = new EntryList(size());
        Iterator<PropertyBag> it = iterator();
        while (it.hasNext()) {
            clones.add(it.next().clone());
        }
        return clones;
    }

    public PropertyBag cloneAt(int index) {
        return get(index).clone();
    }

    @Override
    public PropertyBag get(int index) {
        return (PropertyBag) super.get(index);
    }

    public Object valueAt(int index, int type) {
        return get(index).getProperty(type);
    }

    /**
     * A row with a null path yields the text "null", not a null entry.
     */
    public String[] getPaths() {
        int len = size();
        String[] paths = new String[len];
        for (int i = 0; i < len; i++) {
            paths[i] = String.valueOf(get(i).path);
        }
        return paths;
    }

    public void setValueAt(int index, int type, Object value) {
        get(index).setProperty(type, value);
    }

    /**
     * target must be non-null and of the boxed type that getProperty returns; an Integer 5 never
     * equals a Long 5 stored under 113 or 116. Returns the first match.
     */
    public int indexOfValue(int type, Object target, int defaultIndex) {
        int index = -1;
        int count = size();
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            get(i);
            if (target.equals(valueAt(i, type))) {
                index = i;
                break;
            }
            i++;
        }
        if (index == -1) {
            return defaultIndex;
        }
        return index;
    }

    /**
     * Completes a full pass on type1 before trying type2, so a type1 match at index 7 beats a
     * type2 match at index 0.
     */
    public int indexOfWithFallback(int type1, int type2, Object target, int defaultValue) {
        int index = -1;
        int count = size();
        for (int i = 0; i < count; i++) {
            get(i);
            if (target.equals(valueAt(i, type1))) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            for (int i = 0; i < count; i++) {
                if (target.equals(valueAt(i, type2))) {
                    index = i;
                    break;
                }
            }
        }
        if (index == -1) {
            return defaultValue;
        }
        return index;
    }

    /**
     * A row matches only when both values equal their properties in that same row.
     */
    public int indexOfPair(int type1, Object value1, int type2, Object value2, int defaultValue) {
        int index = -1;
        int count = size();
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            if (!value1.equals(valueAt(i, type1)) || !value2.equals(valueAt(i, type2))) {
                i++;
            } else {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return defaultValue;
        }
        return index;
    }
}
