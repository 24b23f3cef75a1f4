package render;

/**
 * How a loaded page bitmap is processed: the color overlay and filter switches, and whether it
 * may keep transparency (off on a pure black background).
 */
public class ProcessOptions {
    private final boolean colorOverlay;
    private final boolean filter;
    private boolean transparent = true;

    public ProcessOptions(boolean colorOverlay, boolean filter) {
        this.colorOverlay = colorOverlay;
        this.filter = filter;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
}
