/*
 * Splits its path argument at the first "/" into a leading segment and a suffix, and keeps
 * dimensions, host details and int flags; only position can change after construction.
 */
package app.prefs2;

import java.io.File;

public class VolumeInfo {

    private final String token;
    private final String name;
    private final String host;
    private final int port;
    private final int width;
    private final int height;
    private final String path;
    private final String suffix;
    private final String parentDir;
    private int ready = 0;
    private int visible = 0;
    private int position = 0;

    public VolumeInfo(String name, String host, String token, String path, int port, int width,
                      int height, int ready, int position, int visible) {

        this.name = name;
        this.host = host;
        this.token = token;

        // path must be non-null. For "vol/docs/a.txt" path is "vol"; a leading slash, as in
        // "/docs", leaves path empty.
        if(path.contains("/")) {
            this.path = path.substring(0, path.indexOf("/"));
        } else {
            this.path = path;
        }

        this.port = port;
        this.width = width;
        this.height = height;
        this.ready = ready;
        this.position = position;
        this.visible = visible;

        // The suffix keeps its leading slash: "vol/docs/a.txt" gives "/docs/a.txt"; without any
        // slash it is "/".
        if(path.contains("/")) {
            this.suffix = path.substring(path.indexOf("/"), path.length());
        } else {
            this.suffix = "/";
        }

        // "/docs/a.txt" gives "/docs", while the no-slash suffix "/" has no parent, so parentDir
        // is null.
        this.parentDir = new File(suffix).getParent();

    }

    public int getPosition() {
        return this.position;
    }

    public String getPath() {
        return this.path;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getPort() {
        return this.port;
    }

    public String getParentDir() {
        return this.parentDir;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getHost() {
        return this.host;
    }

    public String getName() {
        return this.name;
    }

    public boolean isVisible() {
        // Only exactly 1 counts as true; 0, 2 or -1 all give false.
        return (this.visible == 1);
    }

    public boolean isReady() {
        return (this.ready == 1);
    }

    public void setPosition(int pos) {
        this.position = pos;
    }


}
