/*
 * Mutable bag of paging, filtering and labelling options held in public fields.
 */
package app.prefs2;

public class Options implements Cloneable {

    public int rows;
    public int columns;
    public int offset = 0;
    public int limit = 0;
    public int flags = 0;
    public int mode = 0;
    public String tag = null;
    public String label = null;
    public long cacheTime = 0;
    public int pageIndex;
    public String prefix = "";
    public String filter;
    public String query;
    public int version = 0;
    public int sortOrder;
    public String lastError = null;
    public String sourceId = null;

    @Override
    public Options clone() throws CloneNotSupportedException {
        return (Options) super.clone();
    }

}
