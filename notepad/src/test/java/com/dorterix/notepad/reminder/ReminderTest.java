/*
 * Drives note reminders through the web bridge and the receivers, checking stored data, scheduled
 * alarms and notifications. A reminder is stored as JSON with atMillis, repeat and type. Setting
 * it schedules an alarm aimed at ReminderReceiver with the note id as an extra. Firing that
 * receiver either shows a one-shot notification or a repeating one and moves the stored time
 * forward. Alarm-type reminders stay ongoing until StopAlarmReceiver runs. Boot scheduling and the
 * exact-alarm permission come from the system shadows.
 */
package com.dorterix.notepad.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dorterix.notepad.AppTestBase;
import com.dorterix.notepad.MainActivity;
import com.dorterix.notepad.data.DBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

public class ReminderTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Calls the receiver directly with the same extra the scheduled alarm carries, standing in for
     * the alarm going off.
     */
    private void fire(long noteId) {
        new ReminderReceiver().onReceive(activity, new Intent().putExtra(ReminderReceiver.EXTRA_NOTE_ID, noteId));
    }

    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so two calls for the same day give equal millis
        // and the exact asserts hold. Months are Calendar's zero-based constants, and the time is
        // 9:30 in the local zone.
        c.clear();
        c.set(year, month, day, 9, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void settingSchedulesAndClearingCancels() throws Exception {
        long id = bridge.createNote("Call", "body", "null");
        long when = System.currentTimeMillis() + 3600_000;
        bridge.setNoteReminder(id, when, "daily", "", "alarm");
        JSONObject r = new JSONObject(bridge.getNoteReminder(id));
        assertEquals(when, r.getLong("atMillis"));
        assertEquals("daily", r.getString("repeat"));
        assertEquals("alarm", r.getString("type"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), target.getComponent().getClassName());
        assertEquals(id, target.getLongExtra(ReminderReceiver.EXTRA_NOTE_ID, -1));

        // Clearing must both cancel the alarm and make the bridge report the literal string
        // "null".
        bridge.clearNoteReminder(id);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("null", bridge.getNoteReminder(id));
        bridge.setNoteReminder(id, when, "none", "", "notification");
        // A zero time with null repeat, days and type clears an existing reminder just as
        // clearNoteReminder does.
        bridge.setNoteReminder(id, 0, null, null, null);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("null", bridge.getNoteReminder(id));
    }

    @Test
    public void oneShotNotificationShowsTheNoteAndEnds() throws Exception {
        long id = bridge.createNote("Dentist", "<p>Bring&nbsp;<b>card</b></p>", "null");
        bridge.setNoteReminder(id, System.currentTimeMillis() + 1000, "none", "", "notification");
        fire(id);
        // The notification id is the note id cast to int.
        Notification n = shadowOf(notifications()).getNotification((int) id);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        // The body's HTML is stripped and the non-breaking space becomes a plain space, so
        // <p>Bring&nbsp;<b>card</b></p> reads "Bring card".
        assertEquals("Bring card", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getLongExtra("open_note_id", -1));
        // A reminder with repeat "none" is removed once it has fired.
        assertEquals("null", bridge.getNoteReminder(id));
    }

    @Test
    public void repeatsAreRescheduledFromTheStoredTime() throws Exception {
        // 7 January 2030 is a Monday. Because every case starts from a fixed future time, each
        // next time must be derived from the stored time and not from now.
        long monday = at(2030, Calendar.JANUARY, 7);
        Object[][] cases = {
                {"daily", "", at(2030, Calendar.JANUARY, 8)},
                {"weekly", "", at(2030, Calendar.JANUARY, 14)},
                {"weekly", "2,5", at(2030, Calendar.JANUARY, 10)},
                {"monthly", "", at(2030, Calendar.FEBRUARY, 7)},
                {"yearly", "", at(2031, Calendar.JANUARY, 7)},
        };
        for (Object[] c : cases) {
            long id = bridge.createNote("n", "", "null");
            bridge.setNoteReminder(id, monday, (String) c[0], (String) c[1], "notification");
            fire(id);
            assertEquals(c[0] + " " + c[1], c[2], new JSONObject(bridge.getNoteReminder(id)).getLong("atMillis"));
            assertEquals((long) c[2], alarms().peekNextScheduledAlarm().getTriggerAtMs());
            // Each case clears its reminder, so the next case's peeked alarm is its own.
            bridge.clearNoteReminder(id);
        }
    }

    @Test
    public void alarmIsOngoingUntilStopped() {
        long id = bridge.createNote("Wake", "", "null");
        bridge.setNoteReminder(id, System.currentTimeMillis() + 1000, "none", "", "alarm");
        fire(id);
        Notification n = shadowOf(notifications()).getNotification((int) id);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, n.actions.length);
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(StopAlarmReceiver.class.getName(), stop.getComponent().getClassName());
        // Delivering the stop action's own intent must cancel the ongoing notification.
        new StopAlarmReceiver().onReceive(activity, stop);
        assertNull(shadowOf(notifications()).getNotification((int) id));
    }

    @Test
    public void tapWhileRunningOpensTheNote() {
        long id = bridge.createNote("Shopping", "", "null");
        bridge.setNoteReminder(id, System.currentTimeMillis() + 1000, "none", "", "notification");
        fire(id);
        Intent tap = shadowOf(shadowOf(notifications()).getNotification((int) id).contentIntent).getSavedIntent();
        // Delivers the tap to the already running activity. That cancels the notification and asks
        // the page to open the note with its title.
        controller.newIntent(tap);
        assertNull(shadowOf(notifications()).getNotification((int) id));
        assertTrue(web.scripts.get(web.scripts.size() - 1).contains("openNoteInEditor(" + id + ", \"Shopping\");"));
    }

    @Test
    public void bootSchedulesOnlyRemindersAhead() {
        // The helper is used directly so that nothing is scheduled until the boot receiver runs.
        DBHelper db = new DBHelper(activity);
        long ahead = db.createNote("ahead", "", null);
        long past = db.createNote("past", "", null);
        long when = System.currentTimeMillis() + 3600_000;
        db.setNoteReminder(ahead, when, "none", null, "notification");
        db.setNoteReminder(past, System.currentTimeMillis() - 3600_000, "none", null, "notification");
        new BootReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Only the reminder an hour ahead is scheduled, and the one an hour in the past is
        // skipped.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        assertEquals(ahead, shadowOf(alarm.operation).getSavedIntent().getLongExtra(ReminderReceiver.EXTRA_NOTE_ID, -1));
    }

    @Test
    public void exactAlarmPermissionComesFromTheSystem() {
        // The shadow's flag is global, and the bridge must read it afresh on each call.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(bridge.canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(bridge.canScheduleExactAlarms());
        bridge.openExactAlarmSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.dorterix.notepad", settings.getDataString());
    }
}
