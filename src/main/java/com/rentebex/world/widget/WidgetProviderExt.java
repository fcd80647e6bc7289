/*
 * Drives a home-screen widget: each broadcast this provider receives starts
 * WidgetUpdateIntentService, as long as widget instances exist, and puts the widget type in the
 * intent data. A one-shot RTC_WAKEUP alarm fires the time-update action just after each minute
 * boundary. onReceive arms it again each time, so the chain keeps running until onDisabled cancels
 * it. onEnabled and onDisabled also schedule or unschedule UpdateService depending on the
 * automatic-updates preference. Other code, such as the settings activity, forces a refresh
 * through the static WidgetUpdate.
 */
package com.rentebex.world.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.rentebex.world.Settings;
import com.rentebex.world.UpdateService;

public class WidgetProviderExt extends AppWidgetProvider{

    public final static int THIS_WIDGET_TYPE = 1;
    public final static String WIDGET_UPDATE = "com.rentebex.APPWIDGET_EXT_UPDATE";
    public final static String WIDGET_TIME_UPDATE = "com.rentebex.APPWIDGET_EXT_TIME_UPDATE";
    public final static String THISAPPNAME = "com.rentebex.world";
    public final static String THISCLASS = "com.rentebex.world.widget.WidgetProviderExt";
    public final static long UPDATE_INTERVAL = 3 *1000;

    public static final String TAG = "WidgetExt";

    private SharedPreferences mPrefs;

    public static final boolean AUTO_UPDATE_BY_ALARM = true;
    public static final boolean TEST_UPDATE = false;

    private static WidgetProviderExt sInstance;

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE to this provider. onReceive then starts the
     * service with only widget_type in the data, which is a full refresh rather than a time-only
     * one.
     */
    public static void WidgetUpdate(Context context) {
        Intent updateIntent = new Intent(context, WidgetProviderExt.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Builds the same broadcast PendingIntent on every call (same action, request code 0), so
     * cancel removes any pending alarm and at most one stays scheduled. With setAlarm false it
     * only cancels.
     */
    private void setNextTimeUpdate(Context context, boolean setAlarm) {
        Intent updateIntent = new Intent(getTimeUpdateAction());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(pendingIntent);
        Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Cancel <<");

        if (setAlarm) {
            // Schedule the next update at the next nearest minute...
            Time time = new Time();
            long tempTime = System.currentTimeMillis();
            tempTime += DateUtils.MINUTE_IN_MILLIS;
            // Rounds up to the next whole minute and adds one second. Now at 125,500 ms gives
            // 185,500; subtracting 5,500 gives 180,000, so the alarm fires at 181,000. At exactly
            // 120,000 it still moves to 180,000, never to the current minute.
            long nextMinute = tempTime - tempTime % DateUtils.MINUTE_IN_MILLIS;
            time.set(nextMinute + 1000);
            long nextUpdate = time.toMillis(false/* use isDst */);

            Log.v(TAG, "Requesting next Time update at " + nextUpdate + ", now : " + System.currentTimeMillis());
            // One-shot alarm. The per-minute chain continues only because onReceive calls this
            // again on each WIDGET_TIME_UPDATE.
            alarm.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);
            Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Set <<");
        }

    }

	@Override
	public void onEnabled(Context context) {
		// Preferences are read inside each callback because the system does not keep a provider
		// instance between broadcasts.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (AUTO_UPDATE_BY_ALARM) {
            setNextTimeUpdate(context, true);
        }
		
		// With automatic updates on, UpdateService is scheduled at the default interval under
		// FLAG_WIDGET. Otherwise any schedule under FLAG_MANUAL is removed.
		if (Settings.isAutomaticUpdates(mPrefs)) {
            UpdateService.schedule(context, Settings.DEFAULT_UPDATE_INTERVAL, false, UpdateService.FLAG_WIDGET);
		} else {
            UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);
		}
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
        // Cancels the per-minute alarm once the last instance is removed. The service schedule is
        // then undone under the flag that matches the current preference.
        if (AUTO_UPDATE_BY_ALARM) {
            setNextTimeUpdate(context, false);
        }

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Settings.isAutomaticUpdates(mPrefs)) {
            UpdateService.unschedule(context, UpdateService.FLAG_WIDGET);
		} else {
            UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);
		}
		super.onDisabled(context);
	}

    /**
     * Looks up instances by the fixed package string and this provider's class name, so renaming
     * the package makes this always false.
     */
    public boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName myWidget = new ComponentName(THISAPPNAME, getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);
        return (appWidgetIds.length > 0);
    }

    /**
     * Overridable together with getTimeUpdateAction, so a subclass gets its own widget_type value
     * and its own alarm action, since the PendingIntent is keyed on that action.
     */
    protected int getWidgetType() {
        return THIS_WIDGET_TYPE;
    }

    protected String getTimeUpdateAction() {
        return WIDGET_TIME_UPDATE;
    }

    /**
     * Lazily creates one shared instance. The method is synchronized so concurrent callers get the
     * same object. This object is separate from the instances the system creates to deliver
     * broadcasts.
     */
    public static synchronized WidgetProviderExt getInstance() {
        if (sInstance == null) {
            sInstance = new WidgetProviderExt();
        }
        return sInstance;
    }
	@Override
    public void onReceive(Context context, Intent intent) {
            // The base class dispatches the standard widget actions (enabled, disabled, update)
            // before the service is started below.
            super.onReceive(context, intent);    
         
            String action = intent.getAction(); 
            
        // deliver the widget_type
        Intent service_intent = new Intent(context, WidgetUpdateIntentService.class);
        service_intent.setData(Uri.parse("custom?widget_type="+ getWidgetType()));

        // With no placed instances, nothing is started and the alarm is not armed again, so the
        // minute chain stops here.
        if (hasInstances(context)) {

            Log.v(TAG, "update Widget : " + action + "widget type : " + getWidgetType());

            // The alarm action and a package-replaced broadcast both mark the request as time-only
            // (next_city=false plus the time_update extra) and arm the next minute. This also
            // restarts the chain after the app is replaced.
            if (getTimeUpdateAction().equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // only to update this Time
                service_intent.setData(Uri.parse("custom?widget_type="+ getWidgetType() + "&next_city=false"));
                service_intent.putExtra("time_update", true);
                if (AUTO_UPDATE_BY_ALARM) {
                    setNextTimeUpdate(context, true);
                }
            }

            context.startService(service_intent);
        }

	}
	
}
