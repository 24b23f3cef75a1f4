/*
 * Mutable record of one transfer's file identity, state, progress and retry counts, with public
 * fields defaulting to zero or null and no behaviour.
 */
package app.prefs2;

public class TransferInfo {
    public String path = null;
    public String name = null;
    public String url = null;
    public String title = null;
    public int state = 0;
    public int progress = 0;
    public int retries = 0;
    public int count = 0;
    public int priority = 0;
    public long modified = 0;
    public long length = 0;
    public String mimeType = null;

}
