/*
 * Glue between the settings, the push service and the Drive sync. runWhenReady signs in silently
 * and, once the Drive client is ready, runs the work on a background thread, since every Drive
 * call blocks. Tokens are kept as empty files named after them in the TokenList folder. The tree
 * names no push relay, so nothing is sent to other devices; they pick changes up from Drive.
 */
package com.veltazo.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.prefs.BaseDataPrefs;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class FcmUtil {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void runWhenReady(Context context, Consumer<CloudSyncCallback> work) {
        CloudSyncCallback callback = new CloudSyncCallback(context);
        callback.signInSilently(new CloudSyncCallback.SyncCallback() {
            @Override
            public void onSuccess() {
                worker.execute(() -> work.accept(callback));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /** Records token in the TokenList folder and in the stored list. */
    public static void updateToken(Context context, CloudSyncCallback callback, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        callback.createTextFile(callback.getTokenListFolderId(), token);
        new BaseDataPrefs(context).addFirebaseToken(token);
    }

    /**
     * Takes the stored token list from Drive, records this device's own token again and brings the
     * local sync folder in line with Drive.
     */
    public static void syncTokens(Context context, CloudSyncCallback callback) {
        BaseDataPrefs prefs = new BaseDataPrefs(context);
        try {
            prefs.saveFirebaseTokenList(callback.listFileNames());
            updateToken(context, callback, prefs.getFirebaseTokenMain());
            flushStore(callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Brings the local sync folder in line with Drive. */
    public static void flushStore(CloudSyncCallback callback) throws IOException {
        callback.syncFromDrive();
    }

    /** Removes from Drive the position files whose names are in deleted. */
    public static void saveAndNotify(Activity activity, CloudSyncCallback callback, HashSet deleted) {
        try {
            callback.deleteFilesByNames(deleted);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Tells the app's own screens, through the "FCMService" broadcast, to reload. */
    public static void sendServiceBroadcast(FCMService service) {
        if (service != null) {
            service.sendBroadcast(new Intent("FCMService").setPackage(service.getPackageName()));
        }
    }
}
