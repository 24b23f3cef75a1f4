/*
 * Checks how EntryTransformer splits wide pages into two entries and joins neighbouring narrow
 * pages into pairs. The pages helper builds an EntryList in which each entry's code and rank equal
 * its index, its path is a content URI carrying that index, and its width comes from the argument;
 * the tests treat width 1 as narrow and width 2 as wide. Results of expandEntries are read through
 * height tags and paths, and results of collapseEntries through pageCount and author.
 */
package app.archive;

import static org.junit.Assert.assertEquals;

import app.prefs.EntryList;
import app.prefs.PropertyBag;

import org.junit.Test;

public class EntryTransformerTest {
    private static EntryList pages(int... widths) {
        EntryList list = new EntryList();
        for (int i = 0; i < widths.length; i++) {
            PropertyBag page = new PropertyBag();
            page.code = i;
            page.path = "content://book/p" + i + ".jpg";
            page.rank = i;
            page.width = widths[i];
            list.add(page);
        }
        return list;
    }

    @Test
    public void aWidePageIsSplitIntoTwoHalves() {
        // With the flag true, pages(1, 2, 1) turns into four entries: only the wide middle page is
        // split, and the narrow first page keeps height 0.
        EntryList split = new EntryTransformer().expandEntries(pages(1, 2, 1), true);
        assertEquals(4, split.size());
        assertEquals(0, split.get(0).height);
        // the two halves of the wide page, the first half first, each keeping its source rank
        assertEquals("content://book/p1.jpg", split.get(1).path);
        assertEquals(1, split.get(1).height);
        assertEquals("content:///./book/p1.jpg", split.get(2).path);
        assertEquals(2, split.get(2).height);
        assertEquals(1, split.get(2).rank);
        assertEquals("content://book/p2.jpg", split.get(3).path);
    }

    @Test
    public void withoutTheFlagTheHalvesSwapTheirTags() {
        // With false, the halves of a lone wide page carry heights 2 then 1, the reverse of the
        // flag-true order, and the altered path still sits on the second entry.
        EntryList split = new EntryTransformer().expandEntries(pages(2), false);
        assertEquals(2, split.get(0).height);
        assertEquals(1, split.get(1).height);
        assertEquals("content:///./book/p0.jpg", split.get(1).path);
    }

    @Test
    public void collapsingPairsNarrowPagesButLeavesWideOnesAlone() {
        // pages(1, 1, 1, 2, 1) with -1: p0 and p1 become one entry with pageCount 1 and p1's path
        // as author, p2 and p4 stay single with pageCount -1, and the wide p3 passes through, for
        // four entries.
        EntryList pairs = new EntryTransformer().collapseEntries(pages(1, 1, 1, 2, 1), -1);
        assertEquals(4, pairs.size());
        assertEquals(1, pairs.get(0).pageCount);
        assertEquals("content://book/p1.jpg", pairs.get(0).author);
        // p2 is followed by a wide page, so it stands alone
        assertEquals(-1, pairs.get(1).pageCount);
        assertEquals(2, pairs.get(2).width);
        assertEquals(-1, pairs.get(3).pageCount);
    }

    @Test
    public void onlyTheLeadingContentPrefixIsMovedAside() {
        EntryList list = pages(1, 2);
        list.get(0).path = "content://docs/content://book/p0.jpg";
        list.get(1).path = "content://docs/content://book/p1.jpg";
        EntryList split = new EntryTransformer().expandEntries(list, true);
        assertEquals("content://docs/content://book/p0.jpg", split.get(0).path);
        assertEquals("content://docs/content://book/p1.jpg", split.get(1).path);
        assertEquals("content:///./docs/content://book/p1.jpg", split.get(2).path);
    }
}
