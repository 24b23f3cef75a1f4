package app.sort;

import app.prefs.SettingsStore;

/**
 * How a list of items is laid out and sorted: handed from the list screen to the listing code
 * and to each ComicItem it builds.
 */
public class ItemViewParams {
    public int thumbSize;
    /** 2 is the grid layout. */
    public int layoutMode;
    public int layoutType;
    /** Reading progress comes from the synced store. */
    public boolean progressDb;
    public int columnCount;
    public boolean showMenu;
    public int position;
    public int sortOrder;
    /** The last value again: listings of a server pass the host's id there. */
    public int hostKey;

    public ItemViewParams(int thumbSize, int layoutMode, boolean progressDb, int columnCount, boolean showMenu, int position, int sortOrder) {
        this.thumbSize = thumbSize;
        this.layoutMode = layoutMode;
        this.layoutType = layoutMode;
        this.progressDb = progressDb;
        this.columnCount = columnCount;
        this.showMenu = showMenu;
        this.position = position;
        // The first value is the list's sort setting, which the listings sort by.
        this.sortOrder = thumbSize;
        this.hostKey = sortOrder;
    }

    /** The list settings, in the order the list screen reads them. */
    public ItemViewParams(SettingsStore settings, int position, int sortOrder) {
        this(settings.getMenuListSort(), settings.getMenuListMode(), settings.getMenuCloudSync(),
                settings.getMenuGridColumn(), settings.getMenuGridTextVisible(), position, sortOrder);
    }
}
