package app.image;

/**
 * How the reader decodes and lays out a page: reading direction, page mode (2 shows two pages),
 * auto crop, the split of wide pages and which half comes first, the bitmap config and the
 * background colour (0 for none). The page attribute and the side to show are set per page.
 */
public class DecodeOptions {
    private final boolean leftToRight;
    private final int pageMode;
    private final boolean autoCrop;
    private final int splitMode;
    private final boolean halfSplit;
    private final boolean rightFirst;
    private final boolean forceArgb8888;
    private final int backgroundColor;
    private int pageAttribute;
    private int splitSide;
    private int targetSize;

    public DecodeOptions(boolean leftToRight, int pageMode, boolean autoCrop, int splitMode, boolean halfSplit,
                         boolean rightFirst, boolean forceArgb8888, int backgroundColor) {
        this.leftToRight = leftToRight;
        this.pageMode = pageMode;
        this.autoCrop = autoCrop;
        this.splitMode = splitMode;
        this.halfSplit = halfSplit;
        this.rightFirst = rightFirst;
        this.forceArgb8888 = forceArgb8888;
        this.backgroundColor = backgroundColor;
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    public int getPageMode() {
        return pageMode;
    }

    public boolean isAutoCrop() {
        return autoCrop;
    }

    public int getSplitMode() {
        return splitMode;
    }

    public boolean isHalfSplit() {
        return halfSplit;
    }

    public boolean isRightFirst() {
        return rightFirst;
    }

    public boolean forceArgb8888() {
        return forceArgb8888;
    }

    public boolean hasBackgroundColor() {
        return backgroundColor != 0;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPageAttribute() {
        return pageAttribute;
    }

    public void setPageAttribute(Integer pageAttribute) {
        this.pageAttribute = pageAttribute;
    }

    /** 1 shows the left half of a split page, 2 the right half, 0 the whole page. */
    public int getSplitSide() {
        return splitSide;
    }

    public void setPageSide(int side) {
        this.splitSide = side;
    }

    public void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }
}
