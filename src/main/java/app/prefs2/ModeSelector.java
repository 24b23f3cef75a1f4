/*
 * Maps a key and a direction to 0, 1 or 2 by mode, with a one-entry memory: remember(k, v) makes
 * resolve(k, ...) return v until overwritten or cleared.
 */
package app.prefs2;

public class ModeSelector {

    private boolean locked;
    private int lastKey;
    private int lastValue;

    private int mode = 0;

    public int resolve(int key, boolean backward) {
        // Fields start at 0, so before any remember or setter resolve(0, ...) returns 0; the
        // setters clear with -1.
        if(lastKey == key) return lastValue;

        if (mode == 2) { // swap
            if (backward) {
                return 1;
            } else {
                return 2;
            }
        }

        if (mode == 1) { // invert
            if (backward) {
                return 2;
            } else {
                return 1;
            }
        }

        return 0; // default
    }

    public void remember(int key, int value) {
        lastKey = key;
        lastValue = value;
    }

    public void setDefault() {
        // While locked, all three mode setters are no-ops and keep both mode and memory.
        if(locked) return;
        mode = 0;
        lastKey = -1;
        lastValue = -1;
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    public void setInverted() {
        if(locked) return;
        mode = 1;
        lastKey = -1;
        lastValue = -1;
    }

    public void setSwapped() {
        if(locked) return;
        mode = 2;
        lastKey = -1;
        lastValue = -1;
    }

}
