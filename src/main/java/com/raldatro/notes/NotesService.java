/*
 * Runs in the background: once a minute it reads the notifications the database returns and posts
 * each one as a system notification, and after every thousand or so passes it syncs notes over the
 * network. onStartCommand sets up the database adapter and preferences, then starts the loop in
 * getNotifications, which posts itself again on a Handler after each pass. buildNotification shows
 * one note on a per-note channel through the manager field stored in TabbedActivity. onDestroy
 * removes the pending posts, which ends the loop.
 */
package com.raldatro.notes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.raldatro.db.DataBaseAdapter;

public class NotesService  extends Service {

    /**
     * Static, and reassigned on every onStartCommand.
     */
    static SharedPreferences pref;

    Context context;
    Handler handler = new Handler();

    DataBaseAdapter db;

    /**
     * Counts loop passes since the last background sync.
     */
    private int loops = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        db = new DataBaseAdapter(NotesService.this);

        pref = PreferenceManager.getDefaultSharedPreferences(NotesService.this);

        context = this;

        C.log("Service started");

        // The loop starts only when write-external-storage permission is held; otherwise the
        // service keeps running with nothing scheduled.
        if(checkWriteExternalPermission())
          getNotifications(context);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the loop.
        return Service.START_STICKY;
    }


    private boolean checkWriteExternalPermission()
    {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public void getNotifications(Context context){

        // db is normally set in onStartCommand; this covers a call made before that.
        if(db == null)
            db = new DataBaseAdapter(NotesService.this);

        // Each pass runs 60000 ms, one minute, after it was posted, on the thread that owns the
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                db.open();
                C.log("getNotifications");

                Cursor cursor = db.getNotifications(context);

                try
                {
                    while (cursor.moveToNext())
                    {
                        C.log("FOUND Notifications");
                        Integer _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String ht = cursor.getString(cursor.getColumnIndexOrThrow("ht"));
                        String bt = cursor.getString(cursor.getColumnIndexOrThrow("bt"));

                        // The body is cut to its first 64 characters, so a 200-character body
                        // shows only characters 0 to 63.
                        if(bt.length()>64)
                            bt = bt.substring(0, 64);

                        // Each row is reset before its notification is built, so a row that
                        // throws ends only this pass and the next pass goes on to later notes.
                        db.resetNotification(_id);

                        buildNotification(_id, ht, bt);
                    }
                }
                catch (Exception e) {e.printStackTrace();}
                finally{if(cursor != null){cursor.close();}
                    db.close();}

                // periodically sync notes in the background
                if(loops > 1000){

                    // Sync runs once loops exceeds 1000. loops starts at 0 and rises after each
                    // pass, so the first sync comes on pass 1002 and later ones every 1000 passes,
                    // roughly 16 to 17 hours at one minute per pass.
                    HttpUtils.storeNotes(getBaseContext(), pref, db, false);
                    loops = 0;

                    C.log("Background update");
                }

                getNotifications(context);

                loops++;


            }
        }, 60000);
    }

    private void buildNotification(Integer _id, String ht, String bt)
    {

        // Every notification this app has showing is cancelled first, so only the newest note
        // stays visible.
        if (TabbedActivity.mNotificationManager != null)
        {
            TabbedActivity.mNotificationManager.cancelAll();
            TabbedActivity.mNotificationManager = null;
        }

        TabbedActivity.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, TabbedActivity.class);
        notificationIntent.putExtra("MainActivity", "1");
        notificationIntent.putExtra("_id", _id);

        // Uses the URI saved under notification_sound1, or the system's default notification sound
        // if none is saved.
        String notification_sound = pref.getString("notification_sound1", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        // The same channel per note as Notifications posts on
        NotificationChannel channel = new NotificationChannel("notes_channel_" + _id, ht, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(Uri.parse(notification_sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        TabbedActivity.mNotificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "notes_channel_" + _id)
                .setSmallIcon(R.mipmap.ic_notification_bar)
                .setContentTitle(ht)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bt))
                .setSound(Uri.parse(notification_sound))
                .setContentText(bt);

        mBuilder.setTicker(bt);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the latest note's _id.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The LED colour comes from the ledcolor preference, white by default, and blinks 5000 ms
        // on and 5000 ms off. Color.parseColor throws on a malformed value.
        mBuilder.setLights(Color.parseColor(pref.getString("ledcolor", "#ffffff")), 5000, 5000);
        mBuilder.setContentIntent(intent);

        // Every note shares notification id 0, so each new one replaces the one before.
        TabbedActivity.mNotificationManager.notify(0, mBuilder.build());
    }



    @Override
    public void onDestroy() {
        // Passing null drops every pending post, so the minute loop stops with the service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
