package jp.co.midetix.andconnect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * Sets and cancels the reminders' alarms with AlarmManager, and when one goes off shows its label
 * and plays its sound. A one-shot reminder (repeat mask 0) is then switched off; a repeating one
 * is set for its next day. Items come as the "item" extra (ReminderManager.ReminderItem).
 */
public class AlarmService extends Service {

    public static final String ACTION_SET_ALL_ALARMS = "jp.co.midetix.andconnect.alarmservice.action.SET_ALL_ALARMS";
    public static final String ACTION_SET_ALARM = "jp.co.midetix.andconnect.alarmservice.action.SET_ALARM";
    public static final String ACTION_CANCEL_ALARM = "jp.co.midetix.andconnect.alarmservice.action.CANCEL_ALARM";
    /** Sent by AlarmManager when an alarm goes off. */
    public static final String ACTION_ALERT = "jp.co.midetix.andconnect.alarmservice.action.ALERT";
    /** Broadcast after the service changed an item. */
    public static final String ACTION_CHANGED = "jp.co.midetix.andconnect.alarmservice.action.CHANGED";

    private static final String EXTRA_ITEM = "item";
    private static final String EXTRA_USER = "user";
    private static final String CHANNEL = "reminders";

    /** The sound playing now, stopped when the next alarm goes off. */
    private static Ringtone ringing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        ReminderManager.ReminderItem item = intent == null ? null
                : (ReminderManager.ReminderItem) intent.getSerializableExtra(EXTRA_ITEM);
        String user = ADSharedPreferences.getString("login_username", "");
        if (ACTION_SET_ALL_ALARMS.equals(action)) {
            ReminderManager manager = ReminderManager.getInstance();
            for (int i = 0; i < manager.getNumberOfItems(); i++) {
                setAlarm(manager.getItem(i), user);
            }
        } else if (ACTION_SET_ALARM.equals(action) && item != null) {
            setAlarm(item, user);
        } else if (ACTION_CANCEL_ALARM.equals(action) && item != null) {
            alarmManager().cancel(pendingIntent(item, user));
        } else if (ACTION_ALERT.equals(action) && item != null) {
            alert(item);
            String owner = intent.getStringExtra(EXTRA_USER);
            if (item.repeatMask != 0) {
                setAlarm(item, owner);
            } else if (user.equals(owner)) {
                // 一回だけのアラームは鳴った後にOFFにする
                item.isEnabled = false;
                ReminderManager.getInstance().updateItemWithoutControllingAlarm(item);
                sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Sets the item's alarm at its next time, or cancels it when the item is off. */
    private void setAlarm(ReminderManager.ReminderItem item, String user) {
        PendingIntent operation = pendingIntent(item, user);
        AlarmManager alarmManager = alarmManager();
        if (!item.isEnabled) {
            alarmManager.cancel(operation);
            return;
        }
        long at = nextTime(item, System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(at, null), operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, operation);
        }
    }

    /**
     * The first time after now at the item's hour and minute on a day its repeat mask names (bit 0
     * Sunday … bit 6 Saturday); with mask 0, on any day. -1 when the mask names no day.
     */
    static long nextTime(ReminderManager.ReminderItem item, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, item.hour);
        calendar.set(Calendar.MINUTE, item.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (int day = 0; day < 8; day++) {
            if (calendar.getTimeInMillis() > now
                    && (item.repeatMask == 0 || item.isRepeatChecked(calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) {
                return calendar.getTimeInMillis();
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    /** One alarm per user and item id; the item rides along for when it goes off. */
    private PendingIntent pendingIntent(ReminderManager.ReminderItem item, String user) {
        Intent intent = new Intent(this, AlarmService.class).setAction(ACTION_ALERT)
                .setData(Uri.fromParts("reminder", user + "/" + item.id, null))
                .putExtra(EXTRA_ITEM, item).putExtra(EXTRA_USER, user);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, (int) item.id, intent, flags);
        }
        return PendingIntent.getService(this, (int) item.id, intent, flags);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /** Shows the label as a notification and plays the item's sound. */
    private void alert(ReminderManager.ReminderItem item) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound is played below, so the channel itself is silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.reminder_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        String label = item.label == null || item.label.isEmpty() ? getString(R.string.side_menu_reminder) : item.label;
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(label).setContentText(item.getAlarmTime()).setAutoCancel(true).build();
        int id = (int) item.id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started as a foreground service by the alarm: the notification stays after it stops.
            startForeground(id, notification);
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            notificationManager.notify(id, notification);
        }
        if (ringing != null) {
            ringing.stop();
        }
        ringing = item.alarmRingtoneUri == null ? null : RingtoneManager.getRingtone(this, Uri.parse(item.alarmRingtoneUri));
        if (ringing != null) {
            ringing.play();
        }
    }
}
