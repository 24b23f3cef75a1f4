/*
 * Picks one of seven fixed int values for a numeric key by taking the key modulo the list size.
 */
package app.sort;

import java.util.ArrayList;
import java.util.List;

public class ColorPalette {

    List colors;

    public ColorPalette() {
        colors = new ArrayList();
        colors.add(-6578525);
        colors.add(-2894117);
        colors.add(-723724);
        colors.add(-11644327);
        colors.add(-7954008);
        colors.add(-11706506);
        colors.add(-9402982);
    }

    public int colorFor(long key) {
        // Example: key 10 gives index 10 % 7 = 3.
        int index = (int) (key % colors.size());
        return (int) colors.get(index);
    }

}
