/*
 * Stands in for Google Mobile Ads' AdSize, under the names the code calls it: a banner's width
 * and height in dp.
 */
package ads;

import android.content.Context;

public final class AdSize {

    /** The standard banner. */
    public static final AdSize i = new AdSize(320, 50);
    /** The leaderboard, for wide screens. */
    public static final AdSize j = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The anchored adaptive banner for this width: about a sixth of the width high, from 50 to
     * 90 dp.
     */
    public static AdSize a(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 6)));
    }

    /** The height in dp. */
    public int b() {
        return height;
    }
}
