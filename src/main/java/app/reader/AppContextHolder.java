package app.reader;

import android.content.Context;

/**
 * Holds the application context for classes that are handed no Context of their own (archive
 * readers, file objects, decoders). The Application sets it first thing in each process.
 */
public final class AppContextHolder {
    private static Context context;

    private AppContextHolder() {
    }

    /** Sets the context only when none is held yet. */
    public static synchronized void init(Context ctx) {
        if (context == null) {
            setContext(ctx);
        }
    }

    /** Replaces the held context; the application context is kept, never an activity. */
    public static synchronized void setContext(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
