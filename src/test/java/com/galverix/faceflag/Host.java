package com.galverix.faceflag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.galverix.faceflag.activities.MainActivity;
import com.galverix.faceflag.dbms.DatabaseFactory;
import com.galverix.faceflag.services.InitService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: the server stand-in of stubs/server on loopback, the settings that point
 * the app at it, and what Android does when a process starts.
 */
public class Host {
    public static final File SERVER_DIR = new File("target/server");
    /** What the app registered with the device's media store. */
    public static final List<ContentValues> MEDIA = new ArrayList<>();

    public static String serverUrl() {
        return System.getProperty("firebase.database.url");
    }

    /** Starts the server stand-in once per JVM and readies a fresh process for the app. */
    public static Application prepare() throws Exception {
        if (serverUrl() == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process server = new ProcessBuilder("python3", "stubs/server/serve.py", "" + port, SERVER_DIR.getPath())
                    .redirectOutput(new File("target/server.log")).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i == 100) throw new IllegalStateException("the server stand-in did not start", e);
                    Thread.sleep(100);
                }
            }
            System.setProperty("firebase.database.url", "http://localhost:" + port);
        }
        System.setProperty("faceflag.ping.host", "localhost");
        for (Class<?> singleton : new Class<?>[]{InitService.class, DatabaseFactory.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField(singleton == InitService.class ? "service" : "databaseFactory");
            field.setAccessible(true);
            field.set(null, null);
        }
        FirebaseMessaging.getInstance().topics.clear();
        // The device's media store, which takes the file path that the app gives.
        MEDIA.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues values) {
                MEDIA.add(values);
                return ContentUris.withAppendedId(uri, MEDIA.size());
            }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers when the process starts; Robolectric, when asked.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso");
        return app;
    }

    /** Puts the served database in place, as a finished start-up leaves it, at the given version. */
    public static void installDatabase(double version) throws Exception {
        File database = RuntimeEnvironment.getApplication().getDatabasePath("faceflag.db");
        database.getParentFile().mkdirs();
        Files.copy(new File(SERVER_DIR, "faceflag.db").toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE app_info SET version = ?, name = ?", new Object[]{version, "installed"});
        }
    }

    /** Reads one column of app_info straight from the database file. */
    public static String appInfo(String column) {
        File database = RuntimeEnvironment.getApplication().getDatabasePath("faceflag.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT " + column + " FROM app_info", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lets real time pass for the app's threads and the main looper's clock run, until done or 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Follows the activity that the given one started. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError(expected.getSimpleName() + " was not opened but " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Starts the app on an installed database and follows it into MainActivity. */
    public static MainActivity openHome() throws Exception {
        installDatabase(1.04);
        Activity splash = launch();
        waitFor(splash::isFinishing);
        MainActivity home = follow(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
