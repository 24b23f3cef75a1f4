package app.sort;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The natural order the browser sorts names and paths in. */
public class AlphanumComparatorTest {

    private static List<String> sorted(String... names) {
        String[] copy = names.clone();
        Arrays.sort(copy, new NaturalStringComparator());
        return Arrays.asList(copy);
    }

    @Test
    public void sortsPagesByTheValueOfTheirNumbers() {
        assertEquals(Arrays.asList("a1.jpg", "a2.jpg", "a10.jpg", "b1.jpg"),
                sorted("a10.jpg", "b1.jpg", "a2.jpg", "a1.jpg"));
    }

    @Test
    public void equalNumbersWithMoreLeadingZerosComeFirst() {
        assertTrue(new NaturalStringComparator().compare("p007", "p7") < 0);
        assertTrue(new NaturalStringComparator().compare("p07", "p6") > 0);
    }

    @Test
    public void letterCaseMattersOnlyBetweenOtherwiseEqualNames() {
        // Names that differ beyond case are compared without it.
        assertTrue(new NaturalStringComparator().compare("B", "a") > 0);
        // Names that differ only by case: the lower-case one first.
        assertEquals(Arrays.asList("abc", "Abc"), sorted("Abc", "abc"));
    }

    @Test
    public void foldersComeBeforeFilesAtTheSameDepth() {
        assertEquals(Arrays.asList("z/1.jpg", "a.jpg"), sorted("a.jpg", "z/1.jpg"));
        // A name sorts by its stem, without the media extension.
        assertEquals(Arrays.asList("x.cbz", "x1.cbz"), sorted("x1.cbz", "x.cbz"));
    }
}
