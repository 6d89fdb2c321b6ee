/*
 * Checks reminders end to end. A reminder is set through the long-press menu's two-step dialog and
 * schedules an AlarmManager alarm. The alarm posts a notification, and the row's bell icon removes
 * the reminder. A background service posts overdue reminders each minute. The reminder helper
 * reads the stored time, which is 0 when no reminder is set, and Robolectric shadows let tests
 * fire alarms and inspect posted notifications.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.raldatro.db.DataBaseAdapter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {

    /**
     * Returns column data3 of the note's notification row. It is 0 after a refusal, a posted
     * notification or a removal.
     */
    private long reminder(int id) {
        Cursor cursor = new DataBaseAdapter(app).getNotification(id);
        cursor.moveToFirst();
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("data3"));
        cursor.close();
        return time;
    }

    /**
     * Robolectric shadow of the system alarm manager, used to list, peek at and fire scheduled
     * alarms.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Long-press remind, then picks the day (0 today, 1 tomorrow) and its midnight as the time. */
    private void remind(int day) {
        row(list(), 0, true);
        choose(0);
        ((NumberPicker) dialog().findViewById(R.id.when_picker)).setValue(day);
        // The first notifyNext click moves from the day picker to the time picker. The second
        // click below confirms the set time.
        dialog().findViewById(R.id.notifyNext).performClick();
        ((TimePicker) dialog().findViewById(R.id.time_picker)).setHour(0);
        ((TimePicker) dialog().findViewById(R.id.time_picker)).setMinute(0);
        dialog().findViewById(R.id.notifyNext).performClick();
        // Lets the toast and database write land before callers assert.
        idle();
    }

    @Test
    public void aPastTimeIsRefusedAndAFutureOneStoredWithAnAlarm() {
        int id = note("Call", "the bank", 8, 100, 100);
        launchTabs();

        // Midnight today has already passed, so the reminder is refused with reNo. Nothing is
        // stored and no alarm is scheduled.
        remind(0);
        assertEquals(text(R.string.reNo), toast());
        assertEquals(0, reminder(id));
        assertEquals(0, alarms().getScheduledAlarms().size());

        remind(1);
        assertEquals(text(R.string.reSet), toast());
        // Midnight tomorrow is ahead, so it is stored above C.now() and an alarm is scheduled.
        assertTrue(reminder(id) > C.now());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm's PendingIntent targets the Notifications component, which the next test
        // fires.
        assertEquals(Notifications.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A freshly built row view shows the bell icon once its note has a reminder.
        assertEquals(View.VISIBLE, list().getAdapter().getView(0, null, list()).findViewById(R.id.notifyIcon).getVisibility());
    }

    @Test
    public void theAlarmPostsTheNoteWithTheChosenSoundAndTappingItOpensTheNote() {
        int id = note("Call", "the bank", 8, 100, 100);
        // The sound picked in settings must end up on the channel of the posted notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_sound1", "content://media/sound/7").commit();
        launchTabs();
        remind(1);

        // Fires the scheduled alarm directly instead of waiting for midnight.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();

        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Call", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("the bank", posted.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = notifications().getNotificationChannel(posted.getChannelId());
        assertEquals("content://media/sound/7", channel.getSound().toString());
        // Posting the notification clears the stored reminder.
        assertEquals(0, reminder(id));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent launches TabbedActivity, which moves on to NoteActivity and records the
        // note's id as currentNoteId.
        Robolectric.buildActivity(TabbedActivity.class, tap).setup();
        next(NoteActivity.class);
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentNoteId", 0));
    }

    @Test
    public void theBellOfARowRemovesTheReminder() {
        int id = note("Call", "the bank", 8, 100, 100);
        launchTabs();
        remind(1);

        // The bell opens a dialog whose notifyDelete button removes the reminder, shows reRem and
        // cancels the alarm.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.notifyIcon).performClick();
        dialog().findViewById(R.id.notifyDelete).performClick();
        idle();

        assertEquals(text(R.string.reRem), toast());
        assertEquals(0, reminder(id));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void theServicePostsDueNotesEveryMinuteWhileItHoldsTheStoragePermission() {
        int due = note("Due", "now", 8, 100, 100);
        int later = note("Later", "next week", 8, 200, 200);
        // "Due" is 5 before now and "Later" is 7 * 86400 = 604800 after it. That is far beyond the
        // 61 seconds advanced below, so only Due is posted on the first check.
        new DataBaseAdapter(app).saveNotification(due, C.now() - 5);
        new DataBaseAdapter(app).saveNotification(later, C.now() + 7 * 86400);
        // Granted before MainActivity is built; the next lines assert that it then starts
        // NotesService.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotesService.class.getName(), start.getComponent().getClassName());
        // Creates the service and delivers its start intent (flags 0, start id 1), so its
        // repeating check begins.
        Robolectric.buildService(NotesService.class, start).create().startCommand(0, 1);

        // Advancing 61 seconds covers one full minute of the service's check on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(1, shadowOf(notifications()).size());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Due", posted.extras.getString(Notification.EXTRA_TITLE));
        // The channel is named after the note's title.
        assertEquals("Due", notifications().getNotificationChannel(posted.getChannelId()).getName());
        assertEquals(0, reminder(due));
        assertTrue(reminder(later) > 0);

        // Making Later overdue and advancing another 60 seconds posts it on the next check. Its
        // tap intent carries the note id as _id.
        new DataBaseAdapter(app).saveNotification(later, C.now() - 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Later", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(later, shadowOf(posted.contentIntent).getSavedIntent().getIntExtra("_id", 0));
    }
}
