/*
 * Lets several parts of the app share one repeating alarm. Each caller owns one bit in a mask kept
 * in default preferences, and the alarm stays set until every bit is cleared. Each firing starts
 * the service, which hands the work to TaskController and stops at once.
 */
package com.rentebex.world;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Scheduled weather updates. While any requester (FLAG_* bits) is scheduled, a repeating alarm
 * starts this service, which queues the update of the out-of-date cities and stops.
 */
public class UpdateService extends Service {

    public static final int FLAG_MANUAL = 1;
    public static final int FLAG_WIDGET = 2;

    private static final String PREF_REQUESTERS = "updateRequesters";

    public static void schedule(Context context, int hours, boolean now, int flag) {
        // Bits combine: FLAG_MANUAL then FLAG_WIDGET leaves 3. Setting the alarm again with the
        // same PendingIntent replaces the earlier one, so the latest interval wins.
        setRequesters(context, getRequesters(context) | flag);
        long interval = hours * AlarmManager.INTERVAL_HOUR;
        // RTC does not wake the device, and the first run comes one interval from now.
        getAlarmManager(context).setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + interval, interval, getPendingIntent(context));
        if (now) {
            context.startService(new Intent(context, UpdateService.class));
        }
    }

    /**
     * The alarm is cancelled once no requester is left.
     */
    public static void unschedule(Context context, int flag) {
        // Example: from 3, unscheduling FLAG_MANUAL leaves 2 and the alarm runs on; unscheduling
        // FLAG_WIDGET next leaves 0 and cancels it.
        int requesters = getRequesters(context) & ~flag;
        setRequesters(context, requesters);
        if (requesters == 0) {
            getAlarmManager(context).cancel(getPendingIntent(context));
        }
    }

    private static int getRequesters(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_REQUESTERS, 0);
    }

    private static void setRequesters(Context context, int requesters) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_REQUESTERS, requesters).commit();
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskController.getInstance(getApplication()).updateWeatherExpiredAsync();
        // The update itself runs in TaskController, so the service need not stay alive.
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
