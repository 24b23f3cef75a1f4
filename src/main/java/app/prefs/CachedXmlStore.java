/*
 * Keeps one CachedXmlStore per name in a shared map, and points each one at the pages path
 * followed by the name and .xml. The constructor is private, so getInstance is the only way to get
 * one.
 */
package app.prefs;

import app.reader.PathUtils;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按名称缓存实例的 XML 文件存储。
 */
public class CachedXmlStore extends FileStore {

    /**
     * Shared by every caller and filled only inside the synchronized getInstance, so two threads
     * asking for the same new name get the same instance.
     */
    static private final Map instances = new ConcurrentHashMap<>();

    static public synchronized CachedXmlStore getInstance(Context paramContext, String paramString) {
        if (!instances.containsKey(paramString))
            instances.put(String.valueOf(paramString), new CachedXmlStore(paramContext, paramString));
        return( (CachedXmlStore) instances.get(paramString));
    }

    static public File getFileFor(final Context context, final String cacheKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(PathUtils.getPagesPath(context));
        sb.append(cacheKey).append(".xml");
        return( new File(sb.toString()));
    }

    private CachedXmlStore(Context paramContext, String paramString) {
        super(paramContext, paramString);
    }

    @Override
    protected File resolveFile() {
        return getFileFor(context, name);
    }
}
