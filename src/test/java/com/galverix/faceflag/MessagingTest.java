/*
 * Robolectric tests that start the messaging service declared in the manifest with one data
 * message at a time, an "id" and a JSON "data" string, and check what it posts and stores. n1
 * messages post a notification that opens the app when its package is installed and the store page
 * otherwise; n2 rewrites every app_info column and posts nothing; n3 rewrites app_info and posts a
 * notification for the new package's store page. Each delivery waits until the service logs the
 * message under custom_message, so work off the main thread is done before the checks.
 */
package com.galverix.faceflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.galverix.faceflag.activities.SplashActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Data messages delivered to the service that the manifest declares, as the push service does. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Store page link; the checks append the package name.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private Application app;
    private NotificationManager notifications;
    /**
     * Built on the first delivery and reused, so later messages reach the same running service.
     */
    private ServiceController<? extends Service> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification fetches its icon and banner from the server, so the launcher icon is
        // served from there.
        Files.copy(new File("src/main/res/mipmap/ic_launcher.png").toPath(), new File(Host.SERVER_DIR, "icon.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the running service, or the declared one when none runs, with one message. */
    private void deliver(String id, String data) throws Exception {
        // setPackage limits resolution to this app's own service.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putString("data", data);
        if (service == null) {
            ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
            service = Robolectric.buildService(Class.forName(declared.serviceInfo.name).asSubclass(Service.class)).create();
        }
        // Each start gets a new, higher start id, as Android gives a service.
        service.withIntent(intent.putExtras(extras)).startCommand(0, ++startId);
        // waitFor returns without failing on timeout, so a message that is never logged shows up
        // only in the checks after it.
        Host.waitFor(() -> ShadowLog.getLogsForTag("custom_message").stream().anyMatch(log -> log.msg.contains(data)));
    }

    private JSONObject payload(String packageName) throws Exception {
        String url = Host.serverUrl() + "/icon.png";
        return new JSONObject().put("package", packageName).put("title", "New frames").put("description", "Eid frames are here")
                .put("icon", url).put("banner", url);
    }

    private JSONObject appInfo(double version) throws Exception {
        // Adds a value for every app_info column, which n2 compares one by one.
        return payload("com.example.next").put("version", version).put("is_first_run", 0).put("path", "http://localhost/next.db")
                .put("about", "about").put("policy", "policy").put("name", "next").put("key", "k2").put("tutorial_path", "tutorial")
                .put("feature", "feature").put("last_update", "2026-12-24").put("contact_us", "us@example.com");
    }

    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification must come with its channel created under this id.
        assertNotNull(notifications.getNotificationChannel("my_channel_id_07"));
        assertEquals("New frames", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eid frames are here", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.get(0).getLargeIcon());
        return posted.get(0);
    }

    @Test
    public void n1OpensAnInstalledAppElseItsStorePage() throws Exception {
        deliver("n1", payload(app.getPackageName()).toString());
        // The pending intent's saved intent is what a tap would start.
        Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Clears the first notification so the next check counts only the second.
        notifications.cancelAll();
        deliver("n1", payload("com.example.absent").toString());
        assertEquals(STORE + "com.example.absent", shadowOf(onlyNotification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void n2UpdatesEveryFieldOfAppInfoAndShowsNothing() throws Exception {
        Host.installDatabase(1.04);
        deliver("n2", appInfo(1.05).toString());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        JSONObject expected = appInfo(1.05);
        for (String column : new String[]{"version", "package", "is_first_run", "path", "about", "policy", "name", "key",
                "tutorial_path", "feature", "last_update", "contact_us"}) {
            // Both sides are strings: 1.05 reads back as "1.05" and is_first_run 0 as "0".
            assertEquals(column, expected.getString(column), Host.appInfo(column));
        }
    }

    @Test
    public void n3UpdatesAppInfoAndOpensTheStoreAlsoAfterAnN2() throws Exception {
        Host.installDatabase(1.04);
        deliver("n2", appInfo(1.05).toString());
        // Version goes 1.04, 1.05, 1.06, so an n3 after an n2 still applies.
        deliver("n3", appInfo(1.06).toString());
        assertEquals("1.06", Host.appInfo("version"));
        assertEquals(STORE + "com.example.next", shadowOf(onlyNotification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void badPayloadsShowNothingAndAreLogged() throws Exception {
        deliver("n1", "not json");
        // Putting null removes the key, so this payload has no title.
        deliver("n1", payload(app.getPackageName()).put("title", null).toString());
        // Neither bad message may post, yet each must be logged for deliver's wait to end early.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // A new token reaches the same service through its own action.
        service.withIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-42")).startCommand(0, ++startId);
        Host.waitFor(() -> !ShadowLog.getLogsForTag("NEW_TOKEN").isEmpty());
        assertEquals("t-42", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}
