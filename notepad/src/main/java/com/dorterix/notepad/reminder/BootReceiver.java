/*
 * After the device boots, re-registers each stored active reminder whose next time is still ahead
 * with the alarm service through ReminderScheduler, because alarms registered before the reboot
 * are gone.
 */
package com.dorterix.notepad.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dorterix.notepad.data.DBHelper;

/**
 * پس از راه‌اندازی گوشی، یادآورهای فعال دوباره روی AlarmManager ثبت می‌شوند.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        DBHelper db = new DBHelper(context);
        Cursor cursor = db.getAllActiveReminders();
        long now = System.currentTimeMillis();
        try {
            while (cursor.moveToNext()) {
                long noteId = cursor.getLong(0);
                // Column 0 is the note id and column 2 the next time. A null time becomes 0, which
                // fails the check below. Reminders already in the past are skipped, so nothing
                // fires for them at boot.
                long nextAt = cursor.isNull(2) ? 0L : cursor.getLong(2);
                if (nextAt > now) {
                    ReminderScheduler.scheduleExact(context, noteId, nextAt);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
