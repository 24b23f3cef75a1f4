package app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.archive.HistoryDao;
import app.archive.PageIndexer;
import app.prefs.BaseDataPrefs;
import app.prefs.XmlStore;
import app.prefs2.FileInfo;

import com.veltazo.fcm.FcmUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * App-wide state shared by the list and the reader: the storage roots the list found, the folder
 * it shows, the book the reader has open, and what the list must redo when it comes back.
 */
public class PageCache {
    private static PageCache instance;

    /** What the reader left for the list: set by touchParentDir, cleared by reset. */
    public static class Pending {
        /** The book lies in the folder the list shows, so that folder reloads. */
        public final boolean changed;

        Pending(boolean changed) {
            this.changed = changed;
        }
    }

    public Pending pending;
    /** The folder the list shows. */
    public String watchPath;
    /** Largest texture side of the device, set by PathUtils.init; 0 until then. */
    int cacheSize;

    private final HashSet<String> pathSet = new HashSet<>();
    private String currentPath = "";
    private Handler handler;
    private WeakReference<Activity> list = new WeakReference<>(null);

    public static synchronized PageCache getInstance() {
        if (instance == null) {
            instance = new PageCache();
        }
        return instance;
    }

    /**
     * False when the remote config lists the installed version code among the deprecated ones:
     * that version is withdrawn, and the list and the reader close before they show anything.
     */
    public boolean isValid(Context context) {
        int versionCode = PathUtils.getVersionCode(context);
        return !new BaseDataPrefs(context).getRemoteCheckUpdateDeprecated().contains(String.valueOf(versionCode));
    }

    /** The list screen that receives sendMessage while it is alive. */
    public void attach(Activity activity) {
        list = new WeakReference<>(activity);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Hands a reader message to the list when the reader got no Messenger; dropped when the list
     * is gone or finishing.
     */
    public void sendMessage(Message message) {
        Activity activity = list.get();
        if (handler != null && activity != null && !activity.isFinishing()) {
            handler.sendMessage(message);
        }
    }

    /** Storage roots and volumes, used to find which root a path lies under. */
    public HashSet<String> getPathSet() {
        return pathSet;
    }

    public HashSet<String> getPaths() {
        return pathSet;
    }

    public void addPath(String path) {
        pathSet.add(path);
    }

    public void setCurrentPath(String path) {
        currentPath = path;
    }

    /** Marks that the reader touched path; the list reloads when path lies in the folder it shows. */
    public void touchParentDir(String path) {
        boolean changed = pending != null && pending.changed;
        if (path != null && watchPath != null) {
            String parent = new File(path).getParent();
            changed |= parent != null && new File(parent).equals(new File(watchPath));
        }
        pending = new Pending(changed);
    }

    public void reset() {
        pending = null;
    }

    /** The largest bitmap side the views can draw, 2048 when the device was not asked. */
    public int getCacheSize() {
        return cacheSize > 0 ? cacheSize : 2048;
    }

    /**
     * Saves the reader's position: a history row (the list shows the latest row per size) and,
     * for an archive, the book's position prefs that PageIndexer reads, with a copy for cloud
     * sync when it is on, which is then uploaded to Drive for the other devices. info carries the fields in HistoryDao's mapping (size is the book id);
     * isFirstLoad does not change what is saved.
     */
    public void savePage(boolean isArchive, boolean isFirstLoad, FileInfo info) {
        Context context = AppContextHolder.getContext();
        HistoryDao dao = HistoryDao.getInstance(context, true);
        try {
            dao.insertHistory(info);
        } finally {
            dao.close();
        }
        if (!isArchive) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(String.valueOf(info.size),
                Context.MODE_PRIVATE).edit();
        editor.putInt("chapter_no", info.frames);
        editor.putString("chapter_nm", info.codec);
        editor.putInt("viewpage", info.bitrate);
        editor.putInt("fullpage", info.channels);
        editor.putInt("info_page", info.sampleRate);
        editor.putInt("spread", info.volume);
        editor.putFloat("pageoffset", info.ratio);
        editor.putString("viewday", info.extra1);
        editor.putLong("timestamp", info.timestamp);
        editor.commit();
        if (context.getSharedPreferences("system", Context.MODE_PRIVATE).getBoolean("set_menu_cloud_sync", false)) {
            PageIndexer.writePrefs(context, info.size + "#" + info.frames + "#" + info.codec + "#"
                    + info.bitrate + "#" + info.channels + "#" + info.sampleRate + "#" + info.volume
                    + "#" + info.ratio + "#" + info.extra1 + "#" + info.timestamp + "#");
            File synced = XmlStore.getFileFor(context, String.valueOf(info.size));
            FcmUtil.runWhenReady(context, callback -> {
                try {
                    callback.uploadFile(synced);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
