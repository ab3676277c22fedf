/*
 * Registers, cancels and computes reminder times for a note. Each note has one broadcast
 * PendingIntent to ReminderReceiver, keyed by its id cast to int. scheduleExact and cancel rebuild
 * that same intent, so cancel matches it and a new schedule replaces the old one.
 * computeNextOccurrence derives the following time from the last one according to the stored
 * repeat type.
 */
package com.dorterix.notepad.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * زمان‌بندی یادآوری یک یادداشت با AlarmManager.
 */
public class ReminderScheduler {

    /**
     * These strings are stored with the reminder and compared with equals, so they must match
     * exactly.
     */
    public static final String REPEAT_NONE = "none";
    public static final String REPEAT_DAILY = "daily";
    public static final String REPEAT_WEEKLY = "weekly";
    public static final String REPEAT_MONTHLY = "monthly";
    public static final String REPEAT_YEARLY = "yearly";

    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_ALARM = "alarm";

    private static PendingIntent buildPendingIntent(Context context, long noteId) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(ReminderReceiver.EXTRA_NOTE_ID, noteId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        int piId = (int) noteId;
        return PendingIntent.getBroadcast(context, piId, intent, flags);
    }

    /** زمان‌بندی دقیق — آلارم دقیق روی اندروید 12+ نیاز به مجوز دارد؛ در صورت نبود مجوز inexact می‌شود. */
    public static void scheduleExact(Context context, long noteId, long atMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = buildPendingIntent(context, noteId);
        try {
            // On API 31 and above, the exact-alarm permission is checked first, with an inexact
            // set as the fallback. A SecurityException from either path also falls back to set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, atMillis, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            }
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, atMillis, pi);
        }
    }

    public static void cancel(Context context, long noteId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = buildPendingIntent(context, noteId);
        am.cancel(pi);
    }

    /**
     * محاسبهٔ زمان بعدی بر اساس آخرین زمان + فاصلهٔ تکرار.
     * @param lastAt epoch millis
     */
    public static Long computeNextOccurrence(long lastAt, String repeatType, String repeatDays) {
        // A null result means no repeat, and ReminderReceiver then clears the reminder. An unknown
        // type ends the same way at the final return.
        if (repeatType == null || REPEAT_NONE.equals(repeatType)) {
            return null;
        }
        // Calendar uses the default time zone, so adding days keeps the wall-clock time. Month
        // addition clamps: from 31 January it gives the last day of February.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastAt);
        if (REPEAT_DAILY.equals(repeatType)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            return c.getTimeInMillis();
        }
        if (REPEAT_MONTHLY.equals(repeatType)) {
            c.add(Calendar.MONTH, 1);
            return c.getTimeInMillis();
        }
        if (REPEAT_YEARLY.equals(repeatType)) {
            c.add(Calendar.YEAR, 1);
            return c.getTimeInMillis();
        }
        if (REPEAT_WEEKLY.equals(repeatType)) {
            int[] days = parseWeekdays(repeatDays);
            if (days.length == 0) {
                c.add(Calendar.DAY_OF_YEAR, 7);
                return c.getTimeInMillis();
            }
            // Days 1 to 7 after lastAt are probed, and the first whose DAY_OF_WEEK (1 is Sunday)
            // is selected wins. Example: from Monday with "4,6", the result is Wednesday. If only
            // lastAt's own weekday is selected, the answer is 7 days later. Values outside 1 to 7
            // never match, so the plain week fallback below applies.
            Calendar probe = (Calendar) c.clone();
            for (int i = 1; i <= 7; i++) {
                probe.add(Calendar.DAY_OF_YEAR, 1);
                int dow = probe.get(Calendar.DAY_OF_WEEK);
                for (int sel : days) {
                    if (sel == dow) {
                        return probe.getTimeInMillis();
                    }
                }
            }
            c.add(Calendar.DAY_OF_YEAR, 7);
            return c.getTimeInMillis();
        }
        return null;
    }

    /**
     * Splits on commas and skips entries that don't parse, returning only the parsed values.
     * Example: "2, x,5" gives [2, 5]. A null or blank input gives an empty array.
     */
    private static int[] parseWeekdays(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = csv.split(",");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            try {
                out[n++] = Integer.parseInt(p.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        if (n == out.length) {
            return out;
        }
        int[] t = new int[n];
        System.arraycopy(out, 0, t, 0, n);
        return t;
    }
}
