/*
 * Singleton that runs app start-up and offers image, wallpaper, sharing and message helpers.
 * initComponents subscribes to a push topic and then checks the local database through
 * DatabaseFactory. It may fetch a download path from Firebase Realtime Database and download the
 * database with Volley, notify DatabaseCheckReceiver, or just wait, and each waiting path reports
 * progress through countDown. The static isDatabaseUpdating flag links the download callbacks to
 * countDown, whose timer restarts until the flag drops and then reports success only if the
 * app_info table exists. countDown reads the factory field, which only initComponents sets, so
 * initComponents must run first.
 */
package com.galverix.faceflag.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galverix.faceflag.R;
import com.galverix.faceflag.dbms.DatabaseCheckReceiver;
import com.galverix.faceflag.dbms.DatabaseFactory;
import com.galverix.faceflag.dbms.DatabaseReceiver;
import com.galverix.faceflag.entities.Data;
import com.galverix.faceflag.interfaces.FirebaseCallback;
import com.galverix.faceflag.interfaces.InitCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InitService {
    private static String TAG = "custom_tag";

    /**
     * Child key read at the database root by getDatabasePathFromServer; the value stored there is
     * the download path.
     */
    public static final String packageName = "faceflag";
    /**
     * Picks the push topic subscribed in initComponents: true for the test topic, false for the
     * regular one.
     */
    public static boolean isDebugMode = false;

    /**
     * Created on the first getInstance call and kept for the process, holding the Context from
     * that first call.
     */
    private static InitService service;
    /**
     * Assigned only in initComponents; countDown's onFinish reads it, so no countdown may start
     * before that assignment.
     */
    private DatabaseFactory factory;
    private Context mContext;
    /**
     * Built on the first updateDatabase call and reused by every later one.
     */
    private RequestQueue queue;

    /**
     * Public and filled by the first getFlagFrames call; every caller gets this same list object.
     */
    public List<Data> flag = new ArrayList<>();

    /**
     * Both Files are built on first use by getPath and getPublicPath and cached afterwards.
     */
    private File filePath = null;
    private File publicFilePath = null;

    /**
     * Static, so one value is shared by the whole class; countDown restarts its timer for as long
     * as it stays true.
     */
    public static boolean isDatabaseUpdating = false;

    public static boolean isUserDatabaseUpdated = false;

    private InitService(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * synchronized so concurrent first calls still create one instance; a Context passed on later
     * calls is ignored.
     */
    public static synchronized InitService getInstance(Context mContext) {
        if (InitService.service == null) {
            InitService.service = new InitService(mContext);
        }
        return InitService.service;
    }

    /**
     * Chooses one of four startup paths and always ends in exactly one callback outcome: a
     * countdown that calls onSuccess (onError when no database came), or onError.
     */
    public void initComponents(final InitCallback initCallback) {
        try {
            // Must run before the branches below, since countDown's onFinish calls
            // factory.isTableExists.
            factory = DatabaseFactory.getInstance(mContext);

            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // The instance id is requested, but its result is not used.
                        }
                    });

            // The subscription is requested again on every initComponents call, including retries
            // after an error.
            if (isDebugMode)
                FirebaseMessaging.getInstance().subscribeToTopic("faceflag_test");
            else
                FirebaseMessaging.getInstance().subscribeToTopic("faceflag");

            // The path is picked in this order. With no app_info table, a path is fetched and the
            // database downloaded. A stored version above 1.0 just waits 2 s. Otherwise, if a ping
            // is answered, DatabaseCheckReceiver is notified and 8 s pass; if not, onError fires
            // at once.
            if (!factory.isTableExists("app_info")) {
                getDatabasePathFromServer(new FirebaseCallback() {
                    @Override
                    public void onSuccess(String path) {

                            // The download runs asynchronously. The 8 s countdown below starts
                            // right away and, at its end, waits for it.
                            updateDatabase(mContext, path);
                            // Schedule a repeating database refresh every 15 days.
                            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(mContext, DatabaseReceiver.class);
                            intent.putExtra("databasePath", path);
                            // Request code 0 and the same receiver on every call, so a later
                            // setRepeating with an equal PendingIntent replaces the earlier alarm
                            // instead of adding one.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            // Only the hour is set; minutes and seconds keep their current values,
                            // so a run at 10:42 on the 1st first fires at 19:42 on the 16th.
                            calendar.set(Calendar.HOUR_OF_DAY, 19);

                            calendar.add(Calendar.DAY_OF_MONTH, 15);

                            // RTC_WAKEUP fires even while the device sleeps; the interval is 15 ×
                            // 86,400,000 = 1,296,000,000 ms.
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS * 15, pendingIntent);
                        // 8000 / 125 gives onMax(64).
                        countDown(initCallback, 8000, 125);

                    }

                    @Override
                    public void onError(String error) {
                        initCallback.onError(error);
                    }
                });
            } else if (factory.getAppInfo().getVersion() > 1.0) {
                // 2000 / 125 gives onMax(16), a quarter of the download wait.
                countDown(initCallback, 2000, 125);
            } else if (isInternetAvailable()) {
                // Reached only after isInternetAvailable's ping has exited, which blocks the
                // calling thread until then. The explicit broadcast goes to DatabaseCheckReceiver,
                // and the 8 s countdown that follows still holds while isDatabaseUpdating is true.
                mContext.sendBroadcast(new Intent(mContext, DatabaseCheckReceiver.class));
                countDown(initCallback, 8000, 125);
            } else {
                initCallback.onError("No Internet Connection, check your internet connection and click on retry");
            }

        } catch (Exception e) {
            // Any exception in the setup above, whatever its cause, reports this same connectivity
            // message.
            initCallback.onError("No Internet Connection, check your internet connection and click on retry");
            e.printStackTrace();
        }
    }

    /**
     * Reads the packageName child once, leaving no listener behind, and reports its value or a
     * connectivity message.
     */
    private void getDatabasePathFromServer(final FirebaseCallback firebaseCallback) {

        FirebaseDatabase.getInstance().getReference().child(packageName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The stored value is passed on in its toString form, which updateDatabase uses as
                // the request address.
                firebaseCallback.onSuccess(dataSnapshot.getValue().toString());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                // Every cancel reason, such as a permission denial, maps to the same connectivity
                // text.
                firebaseCallback.onError("No Internet Connection, check your internet connection and click on retry");
            }
        });

    }

    /**
     * The flag is raised before the request and cleared on null, exception, network error or the
     * end of the copy, so it is true while the download runs.
     */
    public void updateDatabase(Context context, String path) {
        isDatabaseUpdating = true;
        try {

            // The GET response body arrives whole as a byte array in onResponse.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, path,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            try {
                                if (response != null) {
                                    // Looks the factory up by context instead of using the field,
                                    // so this public method also works before initComponents has
                                    // run.
                                    DatabaseFactory.getInstance(context).copyOnlineDatabase(response);
                                } else {
                                    isDatabaseUpdating = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                isDatabaseUpdating = false;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showLongMessage(context, "No Internet Connection");
                    isDatabaseUpdating = false;
                    error.printStackTrace();
                }
            }, null);
            // The first call builds the RequestQueue, later calls reuse it.
            if (queue == null)
                queue = Volley.newRequestQueue(context, new HurlStack());
            queue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
            isDatabaseUpdating = false;
        }
    }

    /**
     * Example: 8000 ms at 125 ms gives onMax(64); a tick with 3000 ms left reports (8000 − 3000) /
     * 125 = 40.
     */
    private void countDown(final InitCallback initCallback, int startTime, int countDownInterval) {

        initCallback.onMax(startTime / countDownInterval);
        new CountDownTimer(startTime, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The difference is cast to int before the division, and integer division drops
                // the remainder, so 3062 ms elapsed gives 24.
                initCallback.onTick((int) (startTime - millisUntilFinished) / countDownInterval);
            }

            // start() reruns the full span from the top, so onTick counts from 0 again with no new
            // onMax call, and the progress restarts each time the download is still running.
            @Override
            public void onFinish() {
                // A database download still running holds start-up until it ends, and start-up
                // fails if there is still no database.
                if (isDatabaseUpdating)
                    start();
                else if (factory.isTableExists("app_info"))
                    initCallback.onSuccess();
                else
                    initCallback.onError("No Internet Connection, check your internet connection and click on retry");
            }
        }.start();
    }

    /**
     * Fills the list only when it is empty, so later calls return the same nineteen entries, frame
     * through frame18, without adding again.
     */
    public List<Data> getFlagFrames() {
        if (flag.isEmpty()) {
            flag.add(new Data("frame"));
            flag.add(new Data("frame1"));
            flag.add(new Data("frame2"));
            flag.add(new Data("frame3"));
            flag.add(new Data("frame4"));
            flag.add(new Data("frame5"));
            flag.add(new Data("frame6"));
            flag.add(new Data("frame7"));
            flag.add(new Data("frame8"));
            flag.add(new Data("frame9"));
            flag.add(new Data("frame10"));
            flag.add(new Data("frame11"));
            flag.add(new Data("frame12"));
            flag.add(new Data("frame13"));
            flag.add(new Data("frame14"));
            flag.add(new Data("frame15"));
            flag.add(new Data("frame16"));
            flag.add(new Data("frame17"));
            flag.add(new Data("frame18"));

        }

        return flag;
    }

    public File getPath() {
        // Only builds the File object for a subfolder of the app's external files directory;
        // nothing is created on disk.
        if (filePath == null)
            filePath = new File(mContext.getExternalFilesDir(null), "Dream Faceflag");
        return filePath;
    }

    public File getPublicPath() {
        // Shared Pictures directory of external storage, cached like filePath.
        if (publicFilePath == null)
            publicFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return publicFilePath;
    }

    public void setWallpaper(File imagePath) {
        WallpaperManager myWallpaperMgr = WallpaperManager.getInstance(mContext);
        try {
            // An IOException from setBitmap is only printed, and the success toast below is then
            // skipped.
            myWallpaperMgr.setBitmap(BitmapFactory.decodeFile(imagePath.getAbsolutePath()));
            Toast.makeText(mContext, "Wallpaper Successfully Updated", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void shareFrameWith(String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        // The stream is a file: URI made from the raw path string.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_message));
        mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void downloadFrame(File imageFile) {
        ContentValues image = new ContentValues();

        // Registers the existing file by its path in the DATA column; no image bytes are copied
        // here.
        image.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        showLongToast("Image Save to Gallery");
    }

    /**
     * Centers the toast.
     */
    private void showLongToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Only checks the active network's state without sending traffic, unlike isInternetAvailable,
     * which pings a host.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Tints the toast background with colorPrimary and sets the text to colorWhite, where the toast has a view.
     */
    public static void showShortMessage(final Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        View view = toast.getView();
        // Text toasts have no view from Android 11 on, for apps that target 30 and above.
        if (view != null) {
            view.getBackground().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

            TextView textView = view.findViewById(android.R.id.message);
            textView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Same as showShortMessage, differing only in LENGTH_LONG.
     */
    public static void showLongMessage(final Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        View view = toast.getView();
        // Text toasts have no view from Android 11 on, for apps that target 30 and above.
        if (view != null) {
            view.getBackground().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

            TextView textView = view.findViewById(android.R.id.message);
            textView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Sends one ping to the host of the system property faceflag.ping.host (docs.google.com when unset)
     * and treats exit code 0 as online. Any exception counts as offline.
     */
    private boolean isInternetAvailable() {
        boolean isAccess = false;
        try {
            // Runtime.exec(String) splits the command on whitespace, so the host value must not
            // contain spaces.
            Process process = Runtime.getRuntime().exec("ping -c 1 " + System.getProperty("faceflag.ping.host", "docs.google.com"));
            // waitFor blocks until ping exits; a nonzero exit, as when no reply comes back, gives
            // false.
            isAccess = process.waitFor() == 0;
        } catch (Exception e) {
        }
        return isAccess;
    }
}
