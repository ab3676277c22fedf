/*
 * Handles a fired reminder. It reads the note's title and content and the note's stored reminder
 * row, then shows a notification. For the alarm type it also plays the alarm sound and vibrates in
 * a loop. Finally it moves the reminder to its next occurrence and reschedules it, or clears it
 * when it doesn't repeat. The sound and vibration are held in static fields so that
 * stopActiveAlarm, called from StopAlarmReceiver, can halt them later.
 */
package com.dorterix.notepad.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dorterix.notepad.MainActivity;
import com.dorterix.notepad.data.DBHelper;

/**
 * دریافت‌کنندهٔ هشدار سیستمی — نمایش نوتیفیکیشن/آلارم و به‌روزرسانی تکرار بعدی.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * This key is shared by the PendingIntent built in ReminderScheduler and by StopAlarmReceiver,
     * so all three sides read the same extra.
     */
    public static final String EXTRA_NOTE_ID = "note_id";
    public static final String CHANNEL_ID_NOTIFICATION = "note_reminders";
    /**
     * Two channels are used: the alarm channel is created without sound, because its sound comes
     * from the Ringtone instead.
     */
    public static final String CHANNEL_ID_ALARM = "note_reminders_alarm";

    /** پخش‌کنندهٔ صدای آلارم فعال — برای توقف دستی */
    private static Ringtone activeRingtone = null;
    private static Vibrator activeVibrator = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, and any negative id is ignored.
        long noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1L);
        if (noteId < 0) {
            return;
        }
        DBHelper db = new DBHelper(context);
        String noteTitle = null;
        String noteBody = "";
        // If the note row is missing, the title stays null and the body stays empty, so the
        // notification falls back to default texts.
        Cursor noteCur = db.getNoteById(noteId);
        try {
            if (noteCur.moveToFirst()) {
                int titleIdx = noteCur.getColumnIndex("title");
                if (titleIdx >= 0) {
                    noteTitle = noteCur.getString(titleIdx);
                }
                int contentIdx = noteCur.getColumnIndex("content");
                if (contentIdx >= 0 && !noteCur.isNull(contentIdx)) {
                    noteBody = plainTextSnippet(noteCur.getString(contentIdx));
                }
            }
        } finally {
            noteCur.close();
        }
        // Reminder columns 0 to 3 are read as next time, repeat type, repeat days and reminder
        // type. Each null column falls back to a default value.
        Cursor cursor = db.getNoteReminder(noteId);
        long nextAt = 0L;
        String repeatType = ReminderScheduler.REPEAT_NONE;
        String repeatDays = null;
        String reminderType = ReminderScheduler.TYPE_NOTIFICATION;
        try {
            if (cursor.moveToFirst()) {
                nextAt = cursor.isNull(0) ? 0L : cursor.getLong(0);
                repeatType = cursor.isNull(1) ? ReminderScheduler.REPEAT_NONE : cursor.getString(1);
                repeatDays = cursor.isNull(2) ? null : cursor.getString(2);
                reminderType = cursor.isNull(3) ? ReminderScheduler.TYPE_NOTIFICATION : cursor.getString(3);
            }
        } finally {
            cursor.close();
        }
        // A null time or a missing row leaves nextAt at 0, meaning no reminder is stored, so
        // nothing is shown or rescheduled.
        if (nextAt == 0) {
            return;
        }
        boolean isAlarm = ReminderScheduler.TYPE_ALARM.equals(reminderType);
        showNotification(context, noteId, noteTitle, noteBody, isAlarm);
        if (isAlarm) {
            playAlarmSoundAndVibrate(context);
        }
        // Derived from the stored time, not from now, so a late delivery keeps the original time
        // of day. Periods missed while the device was off are stepped over, not fired one by one.
        Long nextNext = ReminderScheduler.computeNextOccurrence(nextAt, repeatType, repeatDays);
        // Example: a daily 08:00 reminder fires on day 4 at 10:00 after the device was off. The
        // first result, day 2 at 08:00, is past, and so is day 3. Day 4 at 08:00 is also past, so
        // the loop ends at day 5 at 08:00.
        while (nextNext != null && nextNext <= System.currentTimeMillis()) {
            nextNext = ReminderScheduler.computeNextOccurrence(nextNext, repeatType, repeatDays);
        }
        if (nextNext != null) {
            // The new time is written before scheduling, so the next delivery and BootReceiver
            // both read the advanced value.
            db.setNoteReminder(noteId, nextNext, repeatType, repeatDays, reminderType);
            ReminderScheduler.scheduleExact(context, noteId, nextNext);
        } else {
            // Clearing every field makes later reads see nextAt as 0.
            db.setNoteReminder(noteId, null, null, null, null);
        }
    }

    private void showNotification(Context context, long noteId, String noteTitle, String body, boolean isAlarm) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Channels are created only when absent, so this runs once per channel on API 26 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // کانال معمولی
            if (nm.getNotificationChannel(CHANNEL_ID_NOTIFICATION) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID_NOTIFICATION,
                        "یادآوری یادداشت",
                        NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(ch);
            }
            // کانال آلارم
            if (nm.getNotificationChannel(CHANNEL_ID_ALARM) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID_ALARM,
                        "زنگ هشدار یادداشت",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null); // صدا را خودمان به Ringtone می‌سپاریم
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("open_note_id", noteId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The long id is cast to int and reused as the request code of both PendingIntents and as
        // the notification id. StopAlarmReceiver cancels with the same cast. Distinct request
        // codes keep one note's FLAG_UPDATE_CURRENT from overwriting another note's extras.
        int piId = (int) noteId;
        PendingIntent pi = PendingIntent.getActivity(context, piId, open, flags);

        // PendingIntent توقف هشدار (برای حالت آلارم)
        Intent stopIntent = new Intent(context, StopAlarmReceiver.class);
        stopIntent.putExtra(EXTRA_NOTE_ID, noteId);
        // stopPi is used both as the delete intent and as the alarm's action button. Clearing the
        // notification or pressing the button therefore sends the same stop broadcast.
        PendingIntent stopPi = PendingIntent.getBroadcast(context, piId, stopIntent, flags);

        String text = noteTitle == null || noteTitle.trim().isEmpty() ? "یادداشت" : noteTitle;
        String channelId = isAlarm ? CHANNEL_ID_ALARM : CHANNEL_ID_NOTIFICATION;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(text)
                .setContentText(body != null && !body.isEmpty() ? body : "یادآوری")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setOngoing(isAlarm)
                .setContentIntent(pi)
                .setDeleteIntent(stopPi)
                .setPriority(Notification.PRIORITY_HIGH);
        if (body != null && !body.isEmpty()) {
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        if (isAlarm) {
            builder.addAction(context.getApplicationInfo().icon, "قطع هشدار", stopPi);
        }
        // Notifying with the per-note id replaces any earlier notification for the same note.
        nm.notify(piId, builder.build());
    }

    /**
     * Turns stored HTML into one line: tags become spaces, four entities are decoded, and
     * whitespace collapses. "<b>Hi</b>&amp;<br>you" gives "Hi & you".
     */
    private static String plainTextSnippet(String html) {
        if (html == null) {
            return "";
        }
        // Tags become spaces rather than nothing, so words on either side stay apart. The
        // whitespace collapse afterwards removes the extra spaces.
        String p = html.replaceAll("<[^>]*>", " ");
        p = p.replaceAll("&nbsp;", " ");
        p = p.replaceAll("&amp;", "&");
        p = p.replaceAll("&lt;", "<");
        p = p.replaceAll("&gt;", ">");
        p = p.replaceAll("\\s+", " ").trim();
        // Text longer than 120 characters is cut to its first 120 and an ellipsis is added.
        int max = 120;
        if (p.length() > max) {
            return p.substring(0, max) + "…";
        }
        return p;
    }

    private void playAlarmSoundAndVibrate(Context context) {
        try {
            // Any sound or vibration still running from an earlier alarm is stopped first.
            // Otherwise the static fields would be overwritten while the old ringtone keeps
            // playing.
            stopActiveAlarm();
            // صدا — صدای پیش‌فرض آلارم یا در نبود آن صدای نوتیفیکیشن
            Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            activeRingtone = RingtoneManager.getRingtone(context, alarmUri);
            if (activeRingtone != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                activeRingtone.setAudioAttributes(attrs);
                activeRingtone.play();
            }
            // ارتعاش
            activeVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (activeVibrator != null) {
                // The pattern is 0 ms delay, 800 ms on and 500 ms off. Repeat index 0 loops it
                // until cancel is called.
                long[] pattern = new long[]{0L, 800L, 500L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activeVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    activeVibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** برای قطع هشدار اجراشده از StopAlarmReceiver */
    public static void stopActiveAlarm() {
        // Each step has its own try, so a failure stopping the sound still lets the vibration be
        // cancelled.
        try {
            if (activeRingtone != null && activeRingtone.isPlaying()) {
                activeRingtone.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (activeVibrator != null) {
                activeVibrator.cancel();
            }
        } catch (Exception ignored) {
        }
    }
}
