/*
 * Feeds FCMService push messages built from data maps and checks where they end up. A type 40
 * message with version "0" and sync on is written as a position that PageIndexer loads back field
 * by field. With sync off, or with another version, no file is written. A type 10 message with no
 * local sync folder still ends in a broadcast whose action is FCMService.
 */
package com.veltazo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.archive.PageIndexer;
import app.prefs.SettingsStore;
import app.prefs.XmlStore;
import app.reader.PathUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    /**
     * The fields are separated by #: book id 77, chapter 2, page 15 in the fourth field, and the
     * timestamp last, as the first test asserts.
     */
    private static final String POSITION = "77#2#ch2#15#40#3#1#0.5#2024-01-01#1700000000000";

    /**
     * The service is created first so it can serve as the context for SettingsStore; the switch is
     * set before the message is delivered.
     */
    private FCMService receive(boolean cloudSync, String version) {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        new SettingsStore(service).setMenuCloudSync(cloudSync);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "40", "version", version, "content", POSITION)));
        return service;
    }

    @Test
    public void positionMessageIsWrittenThroughPageIndexer() {
        FCMService service = receive(true, "0");
        PageIndexer position = new PageIndexer(service, true, 77L);
        assertTrue(position.isLoaded());
        assertTrue(position.isFromNewStore());
        assertEquals(2, position.chapterNo);
        assertEquals(15, position.viewPage);
        assertEquals(1700000000000L, position.timestamp);
    }

    @Test
    public void positionIsIgnoredWhileSyncIsOff() {
        FCMService service = receive(false, "0");
        assertFalse(XmlStore.getFileFor(service, "77").exists());
    }

    @Test
    public void positionOfAnotherVersionIsIgnored() {
        FCMService service = receive(true, "1");
        assertFalse(XmlStore.getFileFor(service, "77").exists());
    }

    @Test
    public void clearMessageWithoutASyncFolderIsHandled() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        new SettingsStore(service).setMenuCloudSync(true);
        // The sync folder must not exist beforehand, which is the case this test covers.
        assertFalse(new File(PathUtils.getCloudSyncPath(service)).exists());

        service.onMessageReceived(new RemoteMessage(Map.of("type", "10")));
        // Half a second of looper time lets the work the service posted send its broadcast.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals("FCMService", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
