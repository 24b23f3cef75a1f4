/*
 * Receives push messages and token refreshes, and acts on incoming data only when cloud sync is
 * enabled in settings. Each message carries a numeric type: 10 deletes the local sync files, 20
 * starts a flush through FcmUtil, 30 records another token, and 40 with version 0 writes content
 * through PageIndexer. Follow-up broadcasts and flushes go through ServiceHandler, which delays
 * them by 500 ms and merges bursts so that repeated messages trigger the work only once.
 */
package com.veltazo.fcm;

import app.archive.PageIndexer;
import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;

import app.reader.PathUtils;

import android.os.Handler;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    private ServiceHandler handler = new ServiceHandler(this);


public static class ServiceHandler extends Handler {

    /**
     * The weak reference lets the service be collected while messages are still queued, so get()
     * may return null when a message is handled.
     */
    WeakReference serviceRef;

    public ServiceHandler(FCMService fcmService) {
        this.serviceRef = new WeakReference(fcmService);
    }

    public void scheduleCleanup() {
        sendEmptyMessageDelayed(0, 500);
    }

    public void scheduleSync() {
        sendEmptyMessageDelayed(20, 500);
    }



    @Override
    public void handleMessage(Message message) {
        // A message acts only if no newer message of the same kind is queued. For example, two
        // scheduleCleanup calls made 200 ms apart produce one broadcast, sent by the later message
        // 500 ms after the second call.
        if (message.what == 0 && !hasMessages(0)) {
            FcmUtil.sendServiceBroadcast((FCMService) serviceRef.get());
        }
        if (message.what == 20 && !hasMessages(20)) {

            FCMService service = (FCMService) serviceRef.get();

            // flushStore runs inside the callback supplied by runWhenReady. The broadcast follows
            // only when flushing does not throw an IOException.
            FcmUtil.runWhenReady(service, callback -> {

                try {

                    FcmUtil.flushStore(callback);
                    FcmUtil.sendServiceBroadcast(service);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            });

        }

    }
}

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if (message.getData() != null) {

            Map data = message.getData();
            // A missing or non-numeric "type" entry makes parseInt throw, which ends handling of
            // this message.
            int type = Integer.parseInt(((String) data.get("type")));

            SettingsStore storage = new SettingsStore(this);

            if (storage.getMenuCloudSync()) {

                if (type == 10) {
                    File f1 = new File(PathUtils.getCloudSyncPath(this));
                    File[] files = f1.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    handler.scheduleCleanup();
                }

                if (type == 20) {
                    handler.scheduleSync();
                }

                if (type == 30) {
                    String token = (String) data.get("newtoken") ;
                    BaseDataPrefs datastorage = new BaseDataPrefs(this);
                    datastorage.addFirebaseToken(token);

                }

                if (type == 40) {
                    int version = Integer.parseInt(((String) data.get("version")));
                    String content = (String) data.get("content");
                    // Only version 0 is applied; content that arrives with any other version is
                    // ignored.
                    if (version==0) {
                        PageIndexer.writePrefs(this, content);
                        handler.scheduleCleanup();
                    }
                }
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);


        BaseDataPrefs datastorage = new BaseDataPrefs(this);
        // The main token is stored regardless of the sync setting; only the upload below depends
        // on that setting.
        datastorage.setFirebaseTokenMain(token);

        SettingsStore storage = new SettingsStore(this);

        if (storage.getMenuCloudSync()) {

            // Tokens already in the stored list are not sent again.
            if (!datastorage.getFirebaseTokenList().contains(token)) {

                FcmUtil.runWhenReady(this, callback -> {
                    FcmUtil.updateToken(this, callback, token);
                });

            }
        }
    }
}
