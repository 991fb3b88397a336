/*
 * Covers the splash screen's start-up paths, its retry button, and the two database refresh
 * receivers. Each test launches through Host and waits either for the splash to finish into
 * MainActivity or for the retry error to appear. The progress bar's maximum tells the paths apart:
 * 64 ticks when the database is downloaded or replaced, 16 when a current one is already
 * installed. Failures are forced by pointing the system properties firebase.database.url or
 * faceflag.ping.host at unreachable hosts. Each test restores the server URL in a finally block.
 */
package com.galverix.faceflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galverix.faceflag.activities.MainActivity;
import com.galverix.faceflag.dbms.DatabaseCheckReceiver;
import com.galverix.faceflag.dbms.DatabaseReceiver;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Start-up on its four paths, retry, and the database refresh receivers. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The exact text expected in textViewInternetError on every error path.
     */
    private static final String ERROR = "No Internet Connection, check your internet connection and click on retry";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
    }

    /**
     * Accepts a progress of ticks - 1 or more: with a maximum of 64, either 63 or 64 passes.
     */
    private void assertOpensHome(Activity splash, int ticks) throws Exception {
        Host.waitFor(splash::isFinishing);
        ProgressBar progress = splash.findViewById(R.id.progressBarSplash);
        assertEquals(ticks, progress.getMax());
        assertTrue("progress " + progress.getProgress(), progress.getProgress() >= ticks - 1);
        Host.follow(splash, MainActivity.class);
    }

    @Test
    public void firstRunDownloadsTheDatabaseAndSchedulesItsRefresh() throws Exception {
        Activity splash = Host.launch();
        assertOpensHome(splash, 64);
        // The version is written after the splash has moved on, so the test waits for it before
        // checking.
        Host.waitFor(() -> Host.appInfo("version") != null);
        assertEquals("1.04", Host.appInfo("version"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("faceflag"));

        // Start-up schedules a refresh repeating every 15 days. Its PendingIntent targets
        // DatabaseReceiver with the served database's URL in the databasePath extra.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(15 * AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DatabaseReceiver.class.getName(), refresh.getComponent().getClassName());
        assertEquals(Host.serverUrl() + "/faceflag.db", refresh.getStringExtra("databasePath"));
    }

    @Test
    public void firstRunWaitsForASlowDownloadAndReportsAFailedOne() throws Exception {
        // A database server whose first download answers 404, and only when the test lets it.
        CountDownLatch answer = new CountDownLatch(1);
        // Counts only requests for /faceflag.db; other paths are reads of the database URL.
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build url.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String server = Host.serverUrl(), url = "http://localhost:" + slow.getAddress().getPort();
        slow.createContext("/", exchange -> {
            boolean database = exchange.getRequestURI().getPath().equals("/faceflag.db");
            try {
                // Only the first database request blocks on the latch, inside the server's handler
                // thread. Later requests pass straight through.
                if (database && downloads.incrementAndGet() == 1) answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Any other path answers a JSON string holding this server's database URL. The first
            // database request gets an empty body, which becomes a 404 with no body (length -1).
            // Later requests get the served file with a 200.
            byte[] body = !database ? ('"' + url + "/faceflag.db\"").getBytes()
                    : downloads.get() == 1 ? new byte[0] : Files.readAllBytes(new File(Host.SERVER_DIR, "faceflag.db").toPath());
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        System.setProperty("firebase.database.url", url);
        try {
            Activity splash = Host.launch();
            Host.waitFor(() -> downloads.get() == 1);
            // Ten seconds of main-looper time pass while the download hangs, and the splash must
            // still be open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse("opened home before the download ended", splash.isFinishing());
            answer.countDown();
            assertShowsError(splash);
            splash.findViewById(R.id.imageViewRetry).performClick();
            assertOpensHome(splash, 64);
            assertEquals("1.04", Host.appInfo("version"));
        } finally {
            // Counting down again releases a handler still blocked if an assertion failed first,
            // so the server can stop.
            answer.countDown();
            slow.stop(0);
            System.setProperty("firebase.database.url", server);
        }
    }

    @Test
    public void setUpDatabaseOpensHomeAfterSixteenTicks() throws Exception {
        // With version 1.04 installed, the name stays "installed", showing nothing was downloaded
        // over it.
        Host.installDatabase(1.04);
        assertOpensHome(Host.launch(), 16);
        assertEquals("installed", Host.appInfo("name"));
    }

    @Test
    public void oldDatabaseIsCheckedAndReplaced() throws Exception {
        // Version 1.0 takes the 64-tick path, sends a DatabaseCheckReceiver broadcast, and ends at
        // 1.04.
        Host.installDatabase(1.0);
        assertOpensHome(Host.launch(), 64);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                DatabaseCheckReceiver.class.getName().equals(intent.getComponent().getClassName())));
        Host.waitFor(() -> "1.04".equals(Host.appInfo("version")));
        assertEquals("1.04", Host.appInfo("version"));
    }

    @Test
    public void noPingAnswerOrNoDatabaseServerShowsTheErrorAndRetry() throws Exception {
        Host.installDatabase(1.0);
        // Names under .invalid never resolve, so the ping gets no answer.
        System.setProperty("faceflag.ping.host", "nohost.invalid");
        assertShowsError(Host.launch());

        // With the database deleted and state prepared again, start-up must download; port 1 on
        // localhost makes that fail instead.
        app.getDatabasePath("faceflag.db").delete();
        Host.prepare();
        String server = Host.serverUrl();
        System.setProperty("firebase.database.url", "http://localhost:1");
        try {
            assertShowsError(Host.launch());
        } finally {
            System.setProperty("firebase.database.url", server);
        }
    }

    /**
     * The error path shows the retry image and the message, and starts no activity.
     */
    private void assertShowsError(Activity splash) throws Exception {
        Host.waitFor(() -> splash.findViewById(R.id.imageViewRetry).getVisibility() == View.VISIBLE);
        assertEquals(ERROR, ((TextView) splash.findViewById(R.id.textViewInternetError)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void retryStartsAgainAndReachesHome() throws Exception {
        String server = Host.serverUrl();
        System.setProperty("firebase.database.url", "http://localhost:1");
        Activity splash;
        try {
            splash = Host.launch();
            assertShowsError(splash);
        } finally {
            // The property is restored before the retry, so the retry reaches the served database.
            System.setProperty("firebase.database.url", server);
        }
        View retry = splash.findViewById(R.id.imageViewRetry);
        retry.performClick();
        // Right after the click, the message reads "Please wait..." and the retry image is gone.
        assertEquals("Please wait...", ((TextView) splash.findViewById(R.id.textViewInternetError)).getText().toString());
        assertEquals(View.GONE, retry.getVisibility());
        assertOpensHome(splash, 64);
    }

    @Test
    public void refreshReceiversDownloadWhereTheyShould() throws Exception {
        // DatabaseReceiver in a process where start-up has not run: a failed download tells the user.
        app.sendBroadcast(new Intent(app, DatabaseReceiver.class).putExtra("databasePath", "http://localhost:1/faceflag.db"));
        // A failed download in the receiver reaches the user only as a toast.
        Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(app, DatabaseReceiver.class).putExtra("databasePath", Host.serverUrl() + "/faceflag.db"));
        Host.waitFor(() -> Host.appInfo("version") != null);
        assertEquals("1.04", Host.appInfo("version"));

        // DatabaseCheckReceiver leaves version 1.04 alone and replaces any other.
        Host.prepare();
        Host.installDatabase(1.04);
        app.sendBroadcast(new Intent(app, DatabaseCheckReceiver.class));
        // No event marks "nothing changed", so the test waits 1.5 seconds of wall time and then
        // checks the name is still "installed".
        long end = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("installed", Host.appInfo("name"));

        assertReplacesAnOldDatabase(() -> app.sendBroadcast(new Intent(app, DatabaseCheckReceiver.class)));

        // Without an intent, or without the extra, DatabaseReceiver downloads from app_info.path.
        assertReplacesAnOldDatabase(() -> new DatabaseReceiver().onReceive(app, null));
        assertReplacesAnOldDatabase(() -> app.sendBroadcast(new Intent(app, DatabaseReceiver.class)));
    }

    /** Puts a database of version 1.03 in place, runs the trigger, and waits for the served one to replace it. */
    private void assertReplacesAnOldDatabase(Runnable trigger) throws Exception {
        // Fresh state on each call; the served database's name "Faceflag" shows it replaced the
        // installed 1.03.
        Host.prepare();
        Host.installDatabase(1.03);
        trigger.run();
        Host.waitFor(() -> "1.04".equals(Host.appInfo("version")));
        assertEquals("Faceflag", Host.appInfo("name"));
    }
}
