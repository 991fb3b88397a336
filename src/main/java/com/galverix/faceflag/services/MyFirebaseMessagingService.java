/*
 * Handles incoming push data messages by their id code. n1 builds a notification that opens
 * another app, or its store page if that app is not installed. n2 parses app metadata from the
 * JSON and stores it through DatabaseFactory.updateAppInfo without notifying. n3 stores the same
 * metadata and points the notification at the store page. onMessageReceived parses the message's
 * data entry as JSON and passes it with the code to showNotification. Any code other than n2 ends
 * in a notification whose title, text and images come from that JSON, with the images downloaded
 * before posting.
 */
package com.galverix.faceflag.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.galverix.faceflag.R;
import com.galverix.faceflag.dbms.DatabaseFactory;
import com.galverix.faceflag.entities.AppInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "custom_message";
    /**
     * Reset to true at the start of each showNotification; only code n2 clears it, so n2 stores
     * data without posting anything.
     */
    private boolean isNotify = true;
    private Map<String, String> messageBody;
    private DatabaseFactory factory;
    /**
     * Kept across messages, so a code other than n1 or n3 leaves the previous message's target in
     * place.
     */
    private Intent resultIntent;
    private Calendar calendar;
    private Context mContext;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is only logged here.
        Log.e("NEW_TOKEN", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Set before showNotification, which reads it for the factory, the notification
            // manager and the PendingIntent.
            mContext = this;
            messageBody = remoteMessage.getData();
            // The payload needs an id entry and a JSON string under data. A missing id or
            // malformed JSON throws, and the empty catch drops the message silently.
            showNotification(messageBody.get("id"), new JSONObject(messageBody.get("data")));
        } catch (Exception e) {
        }
        // Outside the try, so the raw data is logged even when handling failed.
        Log.e(TAG, "Notification Message Data: " + remoteMessage.getData().toString());
    }

    public void showNotification(String code, JSONObject data) {
        try {
            isNotify = true;
            if (code.equals("n1")) {
                resultIntent = appInstalledOrNot(data.getString("package"));
            } else if (code.equals("n2")) {
                isNotify = false;
                factory = new DatabaseFactory(mContext);
                // Each getDouble, getInt or getString throws JSONException on a missing key, which
                // the final catch prints, so updateAppInfo is then not reached.
                double version = data.getDouble("version");
                String packageName = data.getString("package");
                int isFirstRun = data.getInt("is_first_run");
                String path = data.getString("path");
                String about = data.getString("about");
                String policy = data.getString("policy");
                String name = data.getString("name");
                String key = data.getString("key");
                String tutorial = data.getString("tutorial_path");
                String feature = data.getString("feature");
                String lastUpdate = data.getString("last_update");
                String contactUs = data.getString("contact_us");

                AppInfo appInfo = new AppInfo(
                        version,
                        packageName,
                        isFirstRun,
                        path,
                        about,
                        policy,
                        name,
                        key,
                        tutorial,
                        feature,
                        lastUpdate,
                        contactUs
                );

                factory.updateAppInfo(appInfo);
            } else if (code.equals("n3")) {
                // Same parse and store as n2, but isNotify stays true so a notification follows.
                factory = new DatabaseFactory(mContext);
                double version = data.getDouble("version");
                String packageName = data.getString("package");
                int isFirstRun = data.getInt("is_first_run");
                String path = data.getString("path");
                String about = data.getString("about");
                String policy = data.getString("policy");
                String name = data.getString("name");
                String key = data.getString("key");
                String tutorial = data.getString("tutorial_path");
                String feature = data.getString("feature");
                String lastUpdate = data.getString("last_update");
                String contactUs = data.getString("contact_us");

                AppInfo appInfo = new AppInfo(
                        version,
                        packageName,
                        isFirstRun,
                        path,
                        about,
                        policy,
                        name,
                        key,
                        tutorial,
                        feature,
                        lastUpdate,
                        contactUs
                );

                factory.updateAppInfo(appInfo);

                // Tapping opens the store page for the package named in the message.
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + data.getString("package")));
            }

            // title, description, icon and banner must all be present here; one missing key throws
            // JSONException and no notification is posted.
            if (isNotify) {
                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // On Android 8.0+ the notification appears only if a channel with this id exists, so it is made first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists does not reset its settings, so
                    // repeating this per message keeps any user changes.
                    mNotificationManager.createNotificationChannel(new NotificationChannel("my_channel_id_07", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                }
                // Picasso's get() downloads synchronously and must run off the main thread, which
                // holds because onMessageReceived runs on a background thread. A failed download
                // throws IOException and nothing is posted; the icon is fetched twice.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "my_channel_id_07")
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("description"))
                .setTicker("Notification for " + data.getString("title"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setLargeIcon(Picasso.get().load(data.getString("icon")).get())
                .setStyle(
                        new NotificationCompat.BigPictureStyle()
                        .bigLargeIcon(Picasso.get().load(data.getString("icon")).get())
                        .bigPicture(Picasso.get().load(data.getString("banner")).get())
                        .setBigContentTitle(data.getString("title"))
                        .setSummaryText(data.getString("description"))
                );
                calendar = Calendar.getInstance();
                // The millisecond time cast to int keeps its low 32 bits, so each new notification
                // normally gets a fresh id and stays beside earlier ones.
                mNotificationManager.notify((int) calendar.getTimeInMillis(), mBuilder.build());
            }


        } catch (IOException | JSONException e) {
            // Only IOException and JSONException land here; others, such as a NullPointerException
            // from a missing id, pass up to the catch in onMessageReceived.
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed; then, or when
     * it has no launcher, the store page opens.
     */
    private Intent appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                return launchIntent;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

}
