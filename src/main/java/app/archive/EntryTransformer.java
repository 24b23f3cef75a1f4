/*
 * Reshapes lists of PropertyBag entries for display. expandEntries and expandEntriesWithoutPrefix
 * split each width-2 entry into two rows. collapseEntries, mergeEntriesBefore and
 * mergeEntriesAfter go the other way: they fold two neighbouring entries that are not width 2 into
 * one row, storing the second entry's values in the pageCount, pageIndex, author, readProgress and
 * lastPage fields. filterByTag keeps the entries with a given summary, and buildSections turns
 * runs of summaries into RowLabel headers with counts. The class has no fields, so its methods
 * share no state and need no call order.
 */
package app.archive;

import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.prefs.RowLabel;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class EntryTransformer {
    // Searches starting a few positions before lastIndex; returns 0 when nothing matches.
    public int findIndex(String s[], String target, int lastIndex) {
        int len = s.length;
        int from;
        // The window reaches back five positions: a lastIndex of 12 starts the scan at 7, while
        // any lastIndex of 5 or less starts at 0, so the start is never negative.
        if (lastIndex > 5) {
            from = lastIndex - 5;
        } else {
            from = 0;
        }
        for (int i = from; i < len; ++i) {
            // The first match at or after the start wins. equals is called on each element
            // scanned, so those elements must be non-null.
            if (s[i].equals(target)) {
                return i;
            }
        }
        return 0;
    }

    // Splits each double-width entry into two halves; the order of the halves depends on the flag.
    public EntryList expandEntries(EntryList s, Boolean useExternalImages) {
        EntryList s2 = new EntryList();
        int len = s.size();
        // isUri is assigned in both branches on every pass, so it never carries a value over from
        // the previous entry.
        boolean isUri;
        for (int i = 0; i < len; ++i) {
            PropertyBag t = s.get(i);
            int code = t.code;
            int level = t.level;
            String title = t.title;
            String path = t.path;
            int rank = t.rank;
            int width = t.width;
            // Only the leading prefix is stripped; it is then put back in front, so any later
            // occurrence is kept as it is.
            if (path.startsWith("content://")) {
                path = path.substring("content://".length());
                isUri = true;
            } else {
                isUri = false;
            }
            // Only a width of exactly 2 splits. Any other width, including 0 or a negative one,
            // gives a single entry with height 0.
            if( width == 2 ){
                PropertyBag u = new PropertyBag();
                PropertyBag v = new PropertyBag();
                // useExternalImages is unboxed here, so a null flag throws NullPointerException,
                // but only once a width-2 entry is reached. The flag decides only the heights: u
                // (the plain path) always comes before v (the "/./" path), and they get heights 1
                // and 2 when the flag is true, or 2 and 1 when it is false.
                if( useExternalImages ){
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = (isUri ? "content://" : "") + path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 1;
                    // Every output entry resets pageCount, pageIndex and readProgress to -1,
                    // author to "" and lastPage to 0, so no pairing data in the input survives
                    // expansion.
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    v.code = code;
                    v.level = level;
                    v.title = title;
                    v.path = (isUri ? "content://" : "") + "/./" + path;
                    v.rank = rank;
                    v.width = width;
                    v.height = 2;
                    v.pageCount = -1;
                    v.pageIndex = -1;
                    v.author = "";
                    v.readProgress = -1;
                    v.lastPage = 0;
                }
                else {
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = (isUri ? "content://" : "") + path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 2;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    v.code = code;
                    v.level = level;
                    v.title = title;
                    v.path = (isUri ? "content://" : "") + "/./" + path;
                    v.rank = rank;
                    v.width = width;
                    v.height = 1;
                    v.pageCount = -1;
                    v.pageIndex = -1;
                    v.author = "";
                    v.readProgress = -1;
                    v.lastPage = 0;
                }
                // u is added before v in both branches, so the two halves stay next to each other
                // at the position of their source entry.
                s2.add(u);
                s2.add(v);
            }
            else {
                PropertyBag u = new PropertyBag();
                u.code = code;
                u.level = level;
                u.title = title;
                u.path = (isUri ? "content://" : "") + path;
                u.rank = rank;
                u.width = width;
                u.height = 0;
                u.pageCount = -1;
                u.pageIndex = -1;
                u.author = "";
                u.readProgress = -1;
                u.lastPage = 0;
                s2.add(u);
            }
        }

        return s2;
    }

    public EntryList expandEntriesWithoutPrefix(EntryList s, Boolean useExternalImages) {
        EntryList s2 = new EntryList();
        int len = s.size();
        for (int i = 0; i < len; ++i) {
            PropertyBag t = s.get(i);
            int code = t.code;
            int level = t.level;
            String title = t.title;
            String path = t.path;
            int rank = t.rank;
            int width = t.width;
            if( width == 2 ){
                PropertyBag u = new PropertyBag();
                PropertyBag v = new PropertyBag();
                if( useExternalImages ){
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 1;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    v.code = code;
                    v.level = level;
                    v.title = title;
                    v.path = "/./" + path;
                    v.rank = rank;
                    v.width = width;
                    v.height = 2;
                    v.pageCount = -1;
                    v.pageIndex = -1;
                    v.author = "";
                    v.readProgress = -1;
                    v.lastPage = 0;
                }
                else {
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 2;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    v.code = code;
                    v.level = level;
                    v.title = title;
                    v.path = "/./" + path;
                    v.rank = rank;
                    v.width = width;
                    v.height = 1;
                    v.pageCount = -1;
                    v.pageIndex = -1;
                    v.author = "";
                    v.readProgress = -1;
                    v.lastPage = 0;
                }
                s2.add(u);
                s2.add(v);
            }
            else {
                PropertyBag u = new PropertyBag();
                u.code = code;
                u.level = level;
                u.title = title;
                u.path = path;
                u.rank = rank;
                u.width = width;
                u.height = 0;
                u.pageCount = -1;
                u.pageIndex = -1;
                u.author = "";
                u.readProgress = -1;
                u.lastPage = 0;
                s2.add(u);
            }
        }

        return s2;
    }

    // Pairs each single-width entry with the following one, unless that one is double-width.
    public EntryList collapseEntries(EntryList s, int ignoreCode) {
        EntryList s2 = new EntryList();
        int len = s.size();
        for (int i = 0; i < len; ++i) {
            PropertyBag t = s.get(i);
            int code = t.code;
            int level = t.level;
            String title = t.title;
            String path = t.path;
            int rank = t.rank;
            int width = t.width;

            // Width-2 entries and entries whose code equals ignoreCode are copied by clone and are
            // never the first member of a pair. Only the current entry is tested against
            // ignoreCode; the partner at i + 1 is not, so an entry with that code can still be
            // absorbed as the second member.
            if (width == 2 || code == ignoreCode) {
                PropertyBag u = t.clone();
                s2.add(u);
            } else {
                // The last entry has no partner, so it is emitted alone with the pairing fields
                // reset.
                if( i == s.size()-1 ){
                    PropertyBag u = new PropertyBag();
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 0;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    s2.add(u);
                } else {
                    // When this value is 2, the current entry stays alone and the width-2 entry is
                    // copied as itself on the next pass.
                    int nextWidth =(int)s.valueAt(i+1, 105);
                    if( nextWidth == 2 ){
                        PropertyBag u = new PropertyBag();
                        u.code = code;
                        u.level = level;
                        u.title = title;
                        u.path = path;
                        u.rank = rank;
                        u.width = width;
                        u.height = 0;
                        u.pageCount = -1;
                        u.pageIndex = -1;
                        u.author = "";
                        u.readProgress = -1;
                        u.lastPage = 0;
                        s2.add(u);
                    } else {
                        PropertyBag u = new PropertyBag();
                        u.code = code;
                        u.level = level;
                        u.title = title;
                        u.path = path;
                        u.rank = rank;
                        u.width = width;
                        u.height = 0;
                        // The partner's code, level, path, rank and width go into pageCount,
                        // pageIndex, author, readProgress and lastPage. Its title is not carried
                        // over.
                        PropertyBag w = s.get(i+1);
                        u.pageCount = w.code;
                        u.pageIndex = w.level;
                        u.author = w.path;
                        u.readProgress = w.rank;
                        u.lastPage = w.width;
                        s2.add(u);
                        // Skipping i + 1 consumes the partner. For example, widths 1,1,2,1,1,1
                        // give pair (0,1), entry 2 as it is, pair (3,4), and entry 5 alone: four
                        // entries in all.
                        ++i;
                    }
                }
            }
        }
        return s2;
    }

    // Walks backwards from startIndex, pairing entries, then restores the original order.
    public EntryList mergeEntriesBefore(EntryList s, EntryList e, int startIndex, int endIndex) {
        EntryList s2 = new EntryList();
        int i;
        // The tail of e, from endIndex to its end, is added first in reverse order. After the
        // final reverse it ends up last and in its original order. An endIndex at or beyond
        // e.size() adds nothing.
        for (i = e.size() - 1; i >= endIndex; --i) {
            PropertyBag u = e.cloneAt(i);
            s2.add(u);
        }
        // Only s[0..startIndex-1] is read, so startIndex must not exceed s.size(). Pairing runs
        // from the back, so in an odd run of entries that are not width 2 the earliest one is left
        // alone, whereas collapseEntries leaves the latest one alone. No ignoreCode test applies
        // here.
        for (i = startIndex - 1; i >= 0; --i) {
            PropertyBag t = s.get(i);
            int code = t.code;
            int level = t.level;
            String title = t.title;
            String path = t.path;
            int rank = t.rank;
            int width = t.width;
            if (width == 2) {
                PropertyBag u = s.cloneAt(i);
                s2.add(u);
            } else {
                if( i == 0 ){
                    PropertyBag u = new PropertyBag();
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 0;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    s2.add(u);
                } else {
                    int nextWidth =(int)s.valueAt(i-1, 105);
                    if( nextWidth == 2 ){
                        PropertyBag u = new PropertyBag();
                        u.code = code;
                        u.level = level;
                        u.title = title;
                        u.path = path;
                        u.rank = rank;
                        u.width = width;
                        u.height = 0;
                        u.pageCount = -1;
                        u.pageIndex = -1;
                        u.author = "";
                        u.readProgress = -1;
                        u.lastPage = 0;
                        s2.add(u);
                    } else {
                        PropertyBag u = new PropertyBag();
                        // Here the earlier entry w = s[i-1] supplies the main fields and the
                        // current entry fills the secondary ones. After the reverse, each pair
                        // therefore reads in list order, the same way collapseEntries builds its
                        // pairs.
                        PropertyBag w = s.get(i-1);
                        u.code = w.code;
                        u.level = w.level;
                        u.title = w.title;
                        u.path = w.path;
                        u.rank = w.rank;
                        u.width = w.width;
                        u.height = 0;
                        u.pageCount = code;
                        u.pageIndex = level;
                        u.author = path;
                        u.readProgress = rank;
                        u.lastPage = width;
                        s2.add(u);
                        // --i consumes the partner. For example, startIndex 3 with widths 1,1,1
                        // pairs (1,2) and then leaves 0 alone; after the reverse the result is
                        // [0], [1 with 2], then e's tail.
                        --i;
                    }
                }
            }
        }
        // Both loops add items back to front, so this single reverse restores list order for the e
        // tail and the paired entries together.
        Collections.reverse(s2);
        return s2;
    }

    /**
     * Forward counterpart of mergeEntriesBefore. The head of e (entries 0 to startIndex - 1) is
     * copied first, so startIndex must not exceed e.size(). Then s from endIndex on is paired the
     * same way collapseEntries does it, but with no ignoreCode exception. The parameter order puts
     * endIndex before startIndex, the reverse of mergeEntriesBefore.
     */
    public EntryList mergeEntriesAfter(EntryList s, EntryList e, int endIndex, int startIndex) {
        EntryList s2 = new EntryList();
        int i, len;
        for (i = 0; i < startIndex; ++i) {
            PropertyBag u = e.cloneAt(i);
            s2.add(u);
        }
        len = s.size();
        for (i = endIndex; i < len; ++i) {
            PropertyBag t = s.get(i);
            int code = t.code;
            int level = t.level;
            String title = t.title;
            String path = t.path;
            int rank = t.rank;
            int width = t.width;
            if (width == 2) {
                PropertyBag u = s.cloneAt(i);
                s2.add(u);
            } else {
                if( i == s.size()-1 ){
                    PropertyBag u = new PropertyBag();
                    u.code = code;
                    u.level = level;
                    u.title = title;
                    u.path = path;
                    u.rank = rank;
                    u.width = width;
                    u.height = 0;
                    u.pageCount = -1;
                    u.pageIndex = -1;
                    u.author = "";
                    u.readProgress = -1;
                    u.lastPage = 0;
                    s2.add(u);
                } else {
                    int nextWidth =(int)s.valueAt(i+1, 105);
                    if( nextWidth == 2 ){
                        PropertyBag u = new PropertyBag();
                        u.code = code;
                        u.level = level;
                        u.title = title;
                        u.path = path;
                        u.rank = rank;
                        u.width = width;
                        u.height = 0;
                        u.pageCount = -1;
                        u.pageIndex = -1;
                        u.author = "";
                        u.readProgress = -1;
                        u.lastPage = 0;
                        s2.add(u);
                    } else {
                        PropertyBag u = new PropertyBag();
                        u.code = code;
                        u.level = level;
                        u.title = title;
                        u.path = path;
                        u.rank = rank;
                        u.width = width;
                        u.height = 0;
                        PropertyBag w = s.get(i+1);
                        u.pageCount = w.code;
                        u.pageIndex = w.level;
                        u.author = w.path;
                        u.readProgress = w.rank;
                        u.lastPage = w.width;
                        s2.add(u);
                        ++i;
                    }
                }
            }
        }
        return s2;
    }

    /**
     * Keeps entries whose summary equals criterion, in input order. criterion must be non-null
     * because equals is called on it; a null summary simply fails to match.
     */
    public EntryList filterByTag(EntryList s, String criterion) {
        EntryList s2 = new EntryList();
        int len = s.size();
        for (int i = 0; i < len; ++i) {
            PropertyBag t = s.get(i);
            if( criterion.equals(t.summary) ){
                PropertyBag u = new PropertyBag();
                u.code = t.code;
                // level is renumbered to the entry's position in the result, read from s2.size()
                // before the add, so the matches get 0, 1, 2 and so on.
                u.level = s2.size();
                u.title = t.title;
                u.path = t.path;
                u.rank = t.rank;
                u.width = t.width;
                u.height = 0;
                u.pageCount = -1;
                u.pageIndex = -1;
                u.author = "";
                u.readProgress = -1;
                u.lastPage = 0;
                s2.add(u);
            }
        }
        return s2;
    }

    // Builds one label for the whole list plus one per run of equal summaries, each with its entry count.
    public ArrayList buildSections(String title, EntryList s) {
        ArrayList s2 = new ArrayList();
        RowLabel p0 = new RowLabel();
        p0.state = 0;
        p0.title = title;
        p0.index = 0;
        p0.total = -1;
        s2.add(p0);
        // Because lastSummary starts as "", an entry whose summary is the empty string never opens
        // a section. Null summaries are skipped without resetting lastSummary, so they do not
        // break a run.
        String lastSummary = "";
        int oldDb = 0;
        for (int i = 0; i < s.size(); ++i) {
            PropertyBag t = s.get(i);
            Object newObject = t.summary;

            if( newObject != null ){
                String newObjectString = String.valueOf(newObject);
                // Only consecutive runs are merged: summaries a, b, a produce three labels, with
                // state counting 1, 2, 3 after the whole-list label's 0.
                if( !lastSummary.equals(newObjectString) ){
                    RowLabel p1 = new RowLabel();
                    p1.state = ++oldDb;
                    p1.title = newObjectString;
                    // index takes the entry's code, not its position i, and the totals below are
                    // computed from these values.
                    p1.index = t.code;
                    p1.total = -1;
                    s2.add(p1);
                    lastSummary = newObjectString;
                }
            }
        }
        int len1 = s2.size();
        for (int k = 0; k < len1; ++k) {
            RowLabel p1 = (RowLabel) s2.get(k);
            // subtitle is the last path component of title as given by File.getName; for example
            // "/books/comics" gives "comics", while "/" is kept as it is. The whole-list label is
            // included here, so the title argument must be non-null.
            p1.subtitle = p1.title.equals("/") ? p1.title : new File(p1.title).getName();
        }
        len1 = s2.size();
        int endIndex, startIndex;
        // The whole-list label gets s.size(); the last section gets s.size() minus its index;
        // every other section gets the next label's index minus its own. These are entry counts
        // only when each code equals its position. For example, codes 0 to 5 with summaries a, a,
        // b, b, b, c give totals 6, 2, 3 and 1.
        for (int k = 0; k < len1; ++k) {
            if( k == 0 ){
                startIndex = 0;
                endIndex = s.size();
            } else if( k == s2.size()-1 ){
                endIndex = s.size();
                startIndex = ((RowLabel) s2.get(k)).index;
            } else {
                endIndex = ((RowLabel) s2.get(k+1)).index;
                startIndex = ((RowLabel) s2.get(k)).index;
            }
            ((RowLabel) s2.get(k)).total = endIndex - startIndex;
        }
        return s2;
    }

    public EntryList copyList(EntryList s) {
        return s.cloneAll();
    }

    /**
     * Writes types[i] into the width of entry i in place and returns the same list, not a copy. s
     * must hold at least types.length entries, and entries past types.length keep their width.
     */
    public EntryList setTypes(EntryList s, int[] types) {
        for (int i = 0; i < types.length; ++i) {
            s.get(i).width = types[i];
        }
        return s;
    }
}
