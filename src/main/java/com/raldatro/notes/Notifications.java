/*
 * Shows a single note as a system notification when a broadcast naming that note arrives.
 * onReceive parses the note id from a string extra and passes it, with the title, to
 * buildNotification. That method loads the note body from the database, posts the notification on
 * a per-note channel, and then saves 0 as the note's notification value.
 */
package com.raldatro.notes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.ui.notelist.NoteListFragment;

public class Notifications extends BroadcastReceiver {

    DataBaseAdapter db;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        	C.log("Notifications:BroadcastReceiver");
	    // _id must arrive as a numeric string extra, because a non-numeric value makes
	    // Integer.valueOf throw NumberFormatException. The body starts empty and is filled from
	    // the database.
	    if(intent != null && intent.hasExtra("_id"))
		    buildNotification(context, Integer.valueOf(intent.getStringExtra("_id")), intent.getStringExtra("ht"), "");
    }

    private void buildNotification(Context context, Integer _id, String _ht, String _bt)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Records the note to open in a static field on NoteListFragment before the lookup runs.
        NoteListFragment.openNote = _id;

        // Cancels every notification this app has showing before the new one is posted.
        if (NoteListFragment.mNotificationManager != null)
        {
            NoteListFragment.mNotificationManager.cancelAll();
            NoteListFragment.mNotificationManager = null;
        }

        db = new DataBaseAdapter(context);
        Cursor cursor = null;

        try
        {
              cursor = db.getRecord(_id);

            // If the note has no row, _bt stays empty and the notification shows only the title.
            if (cursor.moveToNext())
            {
                _bt = cursor.getString(cursor.getColumnIndexOrThrow("bt"));
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();

            db.close();
        }

        C.log("_id:"+_id);
        C.log("_msg:"+_bt);

        NoteListFragment.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, TabbedActivity.class);
        notificationIntent.putExtra("NoteListFragment", "1");
        notificationIntent.putExtra("_id", _id);

        String notification_sound = pref.getString("notification_sound1", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                // Usage informs the system/OEM how the sound should be routed and will be used to group and manage audio streams,
                // volume response, etc.

                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel channel = new NotificationChannel("notes_channel_" + _id, _ht, NotificationManager.IMPORTANCE_DEFAULT);

        // The sound is set only on the channel; the builder below sets none of its own.
        channel.setSound(Uri.parse(notification_sound),audioAttributes);

        NoteListFragment.mNotificationManager.createNotificationChannel(channel);

        Notification.Builder mBuilder = new Notification.Builder(context, "notes_channel_" + _id)
                .setSmallIcon(R.mipmap.ic_notification_bar)
                .setContentTitle(_ht)
                .setStyle(new Notification.BigTextStyle().bigText(_bt))
                .setContentText(_bt);

        mBuilder.setTicker(_bt);

        // Uses the same request code 0, target activity and flag as NotesService, so both share
        // one PendingIntent and the latest extras replace earlier ones.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);

        // Id 0 matches the id NotesService uses, so this replaces any note notification already
        // shown.
        NoteListFragment.mNotificationManager.notify(0, mBuilder.build());

        db.open();

        try
        {
            // After posting, 0 is stored for this note through saveNotification, on a connection
            // opened just for this write.
            db.saveNotification(_id, 0L);
        }
        finally
        {
            db.close();
        }
    }

}
