/*
 * Receives the alarm notification's stop broadcast, from its button or from its dismissal. It
 * silences the shared ringtone and vibration, then cancels the notification under the same int id
 * ReminderReceiver used.
 */
package com.dorterix.notepad.reminder;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * دریافت‌کنندهٔ دکمهٔ «قطع هشدار» در نوتیفیکیشن آلارم.
 */
public class StopAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderReceiver.stopActiveAlarm();
        // Without a valid id, the sound still stops but the notification is left in place.
        long noteId = intent != null ? intent.getLongExtra(ReminderReceiver.EXTRA_NOTE_ID, -1L) : -1L;
        if (noteId >= 0) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel((int) noteId);
            }
        }
    }
}
