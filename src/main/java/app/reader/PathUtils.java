package app.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import app.prefs.BaseDataPrefs;

import java.io.File;

/**
 * The app's folders and the per-book preference files. Every folder lies under the base folder
 * (the app's external files folder, or its internal one when no external storage is mounted)
 * and is returned with a trailing slash, so callers append file names directly.
 */
public final class PathUtils {
    /** Per-book prefs are named by the book's size; these prefixes mark the other kinds. */
    private static final String RN_PREFIX = "rn_";
    private static final String CH_PREFIX = "ch_";
    private static final String PDF_PREFIX = "pdf_";

    private PathUtils() {
    }

    /** Creates the folders and gives the cache the largest texture side of this device. */
    public static void init(Context context, PageCache cache) {
        String[] folders = {getThumbPath(context), getUnzipPath(context), getSinglePath(context),
                getDualPath(context), getRarnPath(context), getBookmarkPath(context),
                getCapturePath(context), getCloudSyncPath(context), getPagesPath(context),
                getSolidPath(context), getTempPath(context), getCachePath(context), getDataPath(context)};
        for (String folder : folders) {
            new File(folder).mkdirs();
        }
        if (cache.cacheSize <= 0) {
            cache.cacheSize = readMaxTextureSize();
        }
    }

    public static String getBaseFolder(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return base.getPath();
    }

    private static String folder(Context context, String name) {
        return getBaseFolder(context) + "/" + name + "/";
    }

    public static String getThumbPath(Context context) { return folder(context, "thumb"); }
    public static String getUnzipPath(Context context) { return folder(context, "unzip"); }
    public static String getSinglePath(Context context) { return folder(context, "single"); }
    public static String getDualPath(Context context) { return folder(context, "dual"); }
    public static String getRarnPath(Context context) { return folder(context, "rarn"); }
    public static String getBookmarkPath(Context context) { return folder(context, "bookmark"); }
    public static String getCapturePath(Context context) { return folder(context, "capture"); }
    public static String getCloudSyncPath(Context context) { return folder(context, "cloudsync"); }
    public static String getPagesPath(Context context) { return folder(context, "pages"); }
    public static String getSolidPath(Context context) { return folder(context, "solid"); }
    public static String getTempPath(Context context) { return folder(context, "temp"); }
    public static String getCachePath(Context context) { return folder(context, "cache"); }
    public static String getDataPath(Context context) { return folder(context, "data"); }

    /**
     * Name parts that FileUtils.isNumericName strips before it looks for digits, so "rn_123.xml"
     * counts as a per-book file and "basedata.xml" does not.
     */
    public static String[] getPrefixes() {
        return new String[] {RN_PREFIX, CH_PREFIX, PDF_PREFIX, ".xml"};
    }

    /** The file behind getSharedPreferences(name). */
    public static File getPrefsFileByName(Context context, String name) {
        return new File(context.getFilesDir().getParentFile(), "shared_prefs/" + name + ".xml");
    }

    /** Reading position of one book (PageIndexer), named by the book's size. */
    public static File getPrefsFile(Context context, long bookId) {
        return getPrefsFileByName(context, String.valueOf(bookId));
    }

    /** Cached RAR headers of one archive. */
    public static SharedPreferences getRnPrefs(Context context, long fileSize) {
        return context.getSharedPreferences(RN_PREFIX + fileSize, Context.MODE_PRIVATE);
    }

    public static File getRnPrefsFile(Context context, long fileSize) {
        return getPrefsFileByName(context, RN_PREFIX + fileSize);
    }

    /** Cached headers of one volume of a split archive. */
    public static SharedPreferences getChPrefs(Context context, long fileSize) {
        return context.getSharedPreferences(CH_PREFIX + fileSize, Context.MODE_PRIVATE);
    }

    public static File getChPrefsFile(Context context, long fileSize) {
        return getPrefsFileByName(context, CH_PREFIX + fileSize);
    }

    public static SharedPreferences getPdfPrefs(Context context, long fileSize) {
        return context.getSharedPreferences(PDF_PREFIX + fileSize, Context.MODE_PRIVATE);
    }

    public static File getPdfPrefsFile(Context context, long fileSize) {
        return getPrefsFileByName(context, PDF_PREFIX + fileSize);
    }

    /** Whether the storage of the app's folders has room for a file of the given size. */
    public static boolean hasFreeSpace(long size) {
        File base = new File(getBaseFolder(AppContextHolder.getContext()));
        return base.getUsableSpace() > size;
    }

    /**
     * Shows or hides the status bar of the activity: uiFlags go to the decor view, hidden sets
     * the full-screen window flag, and color paints the bar while it shows.
     */
    public static void setStatusBar(Activity activity, int uiFlags, boolean hidden, int color) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(uiFlags);
        if (hidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(color);
            }
        }
    }

    public static String getPackageName2(Context context) {
        return context.getPackageName();
    }

    /** The first signing certificate of the installed package, or null when there is none. */
    public static String getPackageSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return info.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Ad unit keys are kept hidden in the code; this hands the key on as it stands and decodes
     * nothing.
     */
    public static String makeKey(Context context, String key) {
        return key;
    }

    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * A version below the remote "expire" code must be updated: the store page opens for request
     * 301, and the activity closes the task unless that request comes back RESULT_OK. When no
     * store can be opened the task closes at once.
     */
    public static void checkForUpdate(Activity activity, PageCache cache) {
        BaseDataPrefs prefs = new BaseDataPrefs(activity);
        if (getVersionCode(activity) >= prefs.getRemoteCheckUpdateExpire()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, 301);
        } catch (ActivityNotFoundException e) {
            prefs.incrementRemoteCheckUpdateFailCount();
            activity.finishAffinity();
        }
    }

    /** GL_MAX_TEXTURE_SIZE read through a 1x1 pbuffer; 0 when no GL context can be had. */
    private static int readMaxTextureSize() {
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return 0;
            }
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return 0;
            }
            EGLContext ctx = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            int[] size = new int[1];
            if (EGL14.eglMakeCurrent(display, surface, surface, ctx)) {
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, ctx);
            EGL14.eglTerminate(display);
            return size[0];
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }
}
