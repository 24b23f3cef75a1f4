/*
 * Builds and checks ripple ColorStateLists for Android views. createRippleColorStateList reads
 * colors from a source list at pressed-type states, doubles their alpha up to a cap of 255, and
 * maps them to selected, focused and fallback states. sanitizeRippleColor replaces null with
 * transparent and warns on older platforms, and isEnabledAndActive tests a drawable state array.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

/**
 * Utils class for getting ripple ColorStateList from a {@link ColorStateList}.
 *
 * <p>The ripple colors are taken from the selected-pressed, focused and pressed states of the given
 * color state list, with their alpha multiplied by a factor of 2.
 */
public abstract class RippleColors {

    // States used for ripple color ColorStateList.
    private static final int[] PRESSED_STATE = new int[] {android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE = new int[] {android.R.attr.state_focused};
    private static final int[] SELECTED_PRESSED_STATE =
            new int[] {android.R.attr.state_selected, android.R.attr.state_pressed};
    private static final int[] SELECTED_STATE = new int[] {android.R.attr.state_selected};
    private static final int[] ENABLED_PRESSED_STATE =
            new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed};

    static final String TAG = RippleColors.class.getSimpleName();

    /**
     * ColorStateList picks the first state set that matches, so order matters: selected gets the
     * selected-pressed color, focused gets the focused color, and StateSet.NOTHING, which matches
     * any state, supplies the pressed color for everything else.
     */
    public static ColorStateList createRippleColorStateList(ColorStateList cscl) {
        int[][] rippleColorStates = {
                SELECTED_STATE,
                FOCUSED_STATE,
                StateSet.NOTHING,
        };
        int[] rippleColor = {
                getRippleColorForState(cscl, SELECTED_PRESSED_STATE),
                getRippleColorForState(cscl, FOCUSED_STATE),
                getRippleColorForState(cscl, PRESSED_STATE)
        };

        return new ColorStateList(rippleColorStates, rippleColor);
    }

    private static int withDoubledAlpha(int rippleColor) {
        // For example, alpha 0x40 becomes 0x80, while 0x90 would give 0x120 and is capped at 0xFF.
        return ColorUtils.setAlphaComponent(rippleColor, Math.min(Color.alpha(rippleColor) * 2, 0xFF));
    }

    private static int getRippleColorForState(ColorStateList cscl, int[] states) {
        // A null source yields transparent, and doubling a zero alpha keeps it transparent.
        int color = cscl != null ? cscl.getColorForState(states, cscl.getDefaultColor()) : Color.TRANSPARENT;
        return withDoubledAlpha(color);
    }

    public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
        if (rippleColor != null) {
            // On API 27 and below, a transparent default combined with a visible enabled-pressed
            // color only triggers a warning, and the list is returned unchanged.
            if (Build.VERSION.SDK_INT <= 27
                    && Color.alpha(rippleColor.getDefaultColor()) == 0
                    && Color.alpha(rippleColor.getColorForState(ENABLED_PRESSED_STATE, Color.TRANSPARENT)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish"
                        + " ripple animations.");
            }
            return rippleColor;
        }
        return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    /**
     * True only when the array holds state_enabled and at least one of focused, pressed or
     * hovered; an empty array gives false.
     */
    public static boolean isEnabledAndActive(int[] drawableState) {
        boolean isEnabled = false;
        boolean isActiveState = false;

        for (int state : drawableState) {
            if (state == android.R.attr.state_enabled) {
                isEnabled = true;
            } else if (state == android.R.attr.state_focused ||
                    state == android.R.attr.state_pressed ||
                    state == android.R.attr.state_hovered)
            {
                isActiveState = true;
            }
        }
        return isEnabled && isActiveState;
    }

}
