package app.image;

/**
 * How a page is fitted into the view: to its width, to its height, or wholly inside both.
 */
public enum FitMode {
    FIT_WIDTH,
    FIT_HEIGHT,
    FIT_BOTH
}
