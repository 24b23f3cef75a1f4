/*
 * An uncached FileStore whose file is the cloud sync path followed by the name and .xml; unlike
 * CachedXmlStore, each constructor call makes a new instance.
 */
package app.prefs;

import app.reader.PathUtils;

import android.content.Context;

import java.io.File;

public class XmlStore extends FileStore {
    static public File getFileFor(final Context context, final String filenameBase) {
        StringBuilder sb = new StringBuilder();
        sb.append(PathUtils.getCloudSyncPath(context));
        sb.append(filenameBase).append(".xml");
        return(new File(sb.toString()));
    }

    public XmlStore(Context context, String filenameBase) {
        super(context, filenameBase);
    }

    @Override
    protected File resolveFile() {
        return getFileFor(context, name);
    }
}
