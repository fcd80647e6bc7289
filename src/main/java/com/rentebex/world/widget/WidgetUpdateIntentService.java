/*
 * Refreshes the app's home-screen weather widgets from a list of saved cities. An incoming
 * intent's data URI names the widget type and whether to advance to the next city. The service
 * looks up all widget ids for that type's provider and puts them on a static queue, then drains
 * the queue, rebuilding the widget view and pushing it for each id. Rotation positions, the queues
 * and the rotation flag are static, so they persist between intents for as long as the process
 * lives. Where enough cities exist, each update also re-arms an alarm that sends a "next city"
 * intent after the configured interval.
 */
package com.rentebex.world.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.rentebex.world.DbAdapter;
import com.rentebex.world.MoxiWorld;
import com.rentebex.world.R;
import com.rentebex.world.Settings;
import com.rentebex.world.Utils;
import com.rentebex.world.WidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, which is the only
 * place the static rotation state is changed.
 */
public class WidgetUpdateIntentService extends IntentService {
    private static final String TAG = "WidgetUpdateIntentService";
    public static final String WIDGET_TYPE = "widget_type";
    public static final String NEXT_CITY   = "next_city";
    public static final String TIME_UPDATE = "time_update";
    
    public static final int WIDGET_TYPE0 = 0;
    public static final int WIDGET_TYPE1 = 1;
    public static final int WIDGET_TYPE2 = 2;
    public static final int WIDGET_TYPE_INVALID = -1;

    /**
     * With the base count of 1, a type-0 widget shows one city and rotates once there are 2. A
     * type-1 widget shows 3 (one main city plus two sub cities) and rotates from 4.
     */
    private static final int DEFAULT_CITY_CNT = 1;

    private static final int TYPE0_VIEW_CITY_CNT = DEFAULT_CITY_CNT;
    private static final int TYPE0_ROTATION_CITY_CNT = DEFAULT_CITY_CNT + 1;

    private static final int SUB_CITY_CNT        = 2;
    private static final int TYPE1_VIEW_CITY_CNT = DEFAULT_CITY_CNT + SUB_CITY_CNT;
    private static final int TYPE1_ROTATION_CITY_CNT = TYPE1_VIEW_CITY_CNT + 1;
    
    /**
     * These are pending widget ids for each type, filled by requestUpdate and drained by
     * foreachWidgetUpdate in first-in, first-out order.
     */
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
    private static Queue<Integer> sAppWidgetExtIds = new LinkedList<Integer>();
    
    /**
     * Set in onHandleIntent before any update; getWeatherInfo and setAlarmNextCity read it, so
     * they must not run before that.
     */
    private SharedPreferences mPrefs;

    /**
     * Both flags are copied from the current intent, so each intent decides them afresh.
     */
    private static boolean nextCityShow = false;
    private static boolean timeUpdate   = false;
    
    /* show main-city position*/
    private static int cityPos = 0;
    
    /**
     * Cleared at the start of every buildWidgetView call and set again only when the city count
     * reaches the type's rotation threshold.
     */
    private static boolean widgetDisplayUpdate = true; //true when there are enough cities to rotate
    
    /**
     * Index 0 of the cursor is the main city for type-1 widgets; sub-city rotation starts right
     * after it.
     */
    private static int defCityPos = 0;
    /* showing, sub-city position*/
    private static int subCityPos = defCityPos + 1;
    
    public WidgetUpdateIntentService() {
        super(WidgetUpdateIntentService.class.getName());
    }
    
    /**
     * Only types 0 and 1 have a provider and layout; any other type returns without touching a
     * widget.
     */
    private void processType(int type, boolean timeUpdate) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName cWidget = null; 
        RemoteViews views = null;
        
        switch(type) {
        case WIDGET_TYPE0:
            cWidget = new ComponentName(this, WidgetProvider.class);
            views = new RemoteViews(getPackageName(), R.layout.appwidget);
            break;
        case WIDGET_TYPE1:
            cWidget = new ComponentName(this, WidgetProviderExt.class);
            views = new RemoteViews(getPackageName(), R.layout.appwidget_ext);
            break;
        default:
            return;
        }

        if (null != cWidget) {
            // Every current widget id of this provider is queued, so one intent refreshes all
            // instances of the type.
            int[] widgetIds = widgetManager.getAppWidgetIds(cWidget);
            WidgetUpdateIntentService.requestUpdate(type, widgetIds);
            foreachWidgetUpdate(type, views, timeUpdate);
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing URI, or one with no widget_type parameter, leaves the type invalid, and the
        // intent is dropped after logging.
        Uri data = intent.getData();
        int type = WIDGET_TYPE_INVALID;
        
        if(null != data) {
            String val = data.getQueryParameter(WIDGET_TYPE);
            if(!TextUtils.isEmpty(val)) {
                type = Integer.parseInt(val);
            }
            
            val = data.getQueryParameter(NEXT_CITY);
            // Set on every intent, so one without the parameter does not advance the city.
            nextCityShow = !TextUtils.isEmpty(val) && val.equals("true");

            if(type == WIDGET_TYPE_INVALID) {
                Log.e(TAG, ">> WIDGET_TYPE_INVALID << Service Stop");
                return;
            } else {
                Log.v(TAG, " Update Widget intent type : " + type);

                mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // A time-only refresh keeps the current city positions even when next_city is also
                // set.
                timeUpdate = intent.getBooleanExtra(TIME_UPDATE, false);
                processType(type, timeUpdate);
            }
        } else {
            Log.e(TAG, ">> Not, WidgetProvider Type setting << Service Stop");
            return;
        }
    }
    
    /**
     * Because the request code and intent data are the same on every call, getService returns a
     * matching PendingIntent, and cancel removes any alarm set earlier for this type.
     */
    public void setAlarmNextCity(int type) {
        Intent updateIntent = new Intent(this, WidgetUpdateIntentService.class);
        updateIntent.setData(Uri.parse("custom?widget_type=" + type + "&next_city="+true));
        PendingIntent pending = PendingIntent.getService(this, 0, updateIntent, 0);

        AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pending);

        if (widgetDisplayUpdate) {
            Time time = new Time();
            // The setting is taken as seconds. For example, a value of 1800 puts the trigger 30
            // minutes from now. RTC_WAKEUP fires even while the device sleeps.
            time.set(System.currentTimeMillis() + 
                Settings.getWidgetUpdate(mPrefs) * 1000L);
            /* cancel the previous alarm, add the next one after the update interval. */
            long triggerAt = time.toMillis(false);
            alarms.set(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }        
    }
    
    /**
     * Ids are appended without removing duplicates, and for an unknown type they are ignored.
     */
    public static void requestUpdate(int type, int[] appWidgetIds) {
        switch (type) {
        case WIDGET_TYPE0:
            for (int id: appWidgetIds) {
                sAppWidgetIds.add(id);
            }
            break;
        case WIDGET_TYPE1:
        for (int id: appWidgetIds) {
            sAppWidgetExtIds.add(id);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // We don't need to bind to this service
        return null;
    }

    /**
     * Returns null when the position is outside the cursor, and callers then leave or hide the
     * matching view. Otherwise it formats one city row in that city's own time zone.
     */
    private WeatherInfo getWeatherInfo(Cursor cursor, int position, int iconSize) {
        
        WeatherInfo info = null;
        
        if(cursor.moveToPosition(position)) {
            String city = cursor.getString(cursor.getColumnIndex("city"));
            String status = cursor.getString(cursor.getColumnIndex("brief0"));
            TimeZone timezone = Utils.getTimeZone(cursor.
                    getString(cursor.getColumnIndex("timezone")), false);
            
            boolean daytime = Utils.isDaytime(timezone);

            Date date = new Date();
            SimpleDateFormat timeFormat =
                Utils.isSystem24HourMode(this)?
                    new SimpleDateFormat("HH:mm"):
                    new SimpleDateFormat("hh:mm H");

            DateFormat dateFormat = new SimpleDateFormat(Utils.getSystemDateFormat(this));
            timeFormat.setTimeZone(timezone);
            dateFormat.setTimeZone(timezone);

            /* make String time, ampmIndicator */
            String str = timeFormat.format(date);
            String time, amPm=" ";
            // In 24-hour mode there is no space, so the whole string is the time and amPm stays a
            // single blank.
            int blank = str.indexOf(' ', 0);
            if (blank > 0) {
                /* show looks like 10:10 am */
                time = str.substring(0, blank);
                int hour = Integer.parseInt(str.substring(blank+1));
                if (hour >= 12) {
                    amPm = "PM";
                } else {
                    amPm = "AM";
                }
            } else {
                time = str;
            }
            
            String todaysDate = dateFormat.format(date);

            int icon = cursor.getInt(cursor.getColumnIndex("icon0"));
            int weatherIcon =Utils.getWeatherIconRid(iconSize, daytime, icon);

            // The three values are, in order, the high, the low and the current temperature.
            int temp[] = {0,0,0};
            temp[0] = cursor.getInt(cursor.getColumnIndex("high0"));
            temp[1] = cursor.getInt(cursor.getColumnIndex("low0"));
            temp[2] = cursor.getInt(cursor.getColumnIndex("curr"));
            
            boolean[] bInvTemp = {false, false, false};
            // A magnitude of 80 or more is treated as having no valid reading and is shown as "?".
            // The check runs on the stored value before any Fahrenheit conversion. For example, a
            // stored 85 becomes "?", while 30 is converted and becomes 86 in Fahrenheit.
            bInvTemp[0] = Math.abs(temp[0]) >= 80;
            bInvTemp[1] = Math.abs(temp[1]) >= 80;
            bInvTemp[2] = Math.abs(temp[2]) >= 80;
            
            String tempUnit = "";
            // Stored values are converted with degreeC2F only when the user has not chosen
            // Celsius.
            if(!Settings.isCelsius(mPrefs)) {
                tempUnit = getString(R.string.degree_f);

                temp[0] = Utils.degreeC2F(temp[0]);
                temp[1] = Utils.degreeC2F(temp[1]);
                temp[2] = Utils.degreeC2F(temp[2]);
            } else {
                tempUnit = getString(R.string.degree_c);
            }
            
            String currtemp = "";
            if(bInvTemp[2]) {
                currtemp = "?";
            } else {
                currtemp = temp[2] + tempUnit;
            }
            
            // Builds text of the form "H:" + high + degree sign + "/L:" + low, with "?" in place
            // of either reading that was flagged above.
            String highLow = new StringBuilder()
            .append("H:")
            .append(bInvTemp[0]?
                    "?":
                        temp[0] + getString(R.string.degree)).append("/")
            .append("L:")
            .append(bInvTemp[1]?
        "?":
            temp[1] + getString(R.string.degree)).toString();
        
            info = new WeatherInfo(weatherIcon, city, time,
                                currtemp, todaysDate,
                                amPm,
                                highLow,
                                status);
        }
        
        return info;
    }
    
    /**
     * Wraps a position into the cursor range but skips index 0, which holds the main city. With 4
     * cities, lastPos 4 wraps to 0 and then moves to 1. With a single city the result stays 0.
     */
    private int nextSubCityPosition(int lastPos, int count) {
        int pos = lastPos % count;
        if(pos == 0) {
            pos = (pos + 1) % count;
        }
        return pos;
    }
    
    /**
     * Fills the given RemoteViews in place and returns it. Tapping anywhere on the widget opens
     * the main activity.
     */
    private RemoteViews buildWidgetView(int type, RemoteViews views, boolean timeUpdate) {
        DbAdapter db = DbAdapter.getInstance(this);
        
        Intent defineIntent = new Intent(this, MoxiWorld.class);
        defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent =
            PendingIntent.getActivity(
                    this,
                    0,
                    defineIntent,
                    0);

         views.setOnClickPendingIntent(R.id.WidgetLayout, pendingIntent);

         Cursor cursor = null;
         widgetDisplayUpdate = false;
        try{
            // Sorting by default city is what lets index 0 serve as the main city for type-1
            // widgets.
            cursor = db.fetchAllMyCities(Settings.SORT_BY_DEF_CITY, false);
             int count = cursor.getCount();
             if (cursor != null && count > 0) {

                 if (type == WIDGET_TYPE0) {
                    // The alarm is re-armed only when there are enough cities to rotate. With
                    // fewer, no new alarm is set, and rotation stops until another update comes
                    // in.
                    if(count >= TYPE0_ROTATION_CITY_CNT) {
                        widgetDisplayUpdate = true;
                        setAlarmNextCity(type);
                    }
                    
                    // cityPos only moves forward by one and wraps to 0, so with 3 cities it cycles
                    // 0, 1, 2, 0.
                    if (nextCityShow && !timeUpdate) {
                        cityPos += 1;
                    }
                    
                    if (cityPos >= count) {
                        cityPos = 0;
                    }
                 } else if (type == WIDGET_TYPE1) {
                    if(count >= TYPE1_ROTATION_CITY_CNT) {
                        widgetDisplayUpdate = true;
                        setAlarmNextCity(type);
                    }
                    
                    // The main city is fixed at index 0, and only the sub cities rotate.
                    defCityPos = 0;
                    if (nextCityShow && !timeUpdate) {
                        subCityPos += 1;
                        /* this is used as cityPos on TYPE0 */
                    }
                    // Wraps back to the first sub city, not to 0, so the main city never shows in
                    // a sub slot.
                    if (subCityPos >= count) {
                        subCityPos = defCityPos + 1;
                    }
                 }

                 if (type == WIDGET_TYPE1) {
                     /* main city */
                     WeatherInfo info = getWeatherInfo(cursor, defCityPos, 4);
                     if(info != null) {
                         views.setImageViewResource(R.id.WeatherIcon, info.mIcon);
                         views.setTextViewText(R.id.CityName, info.mCity);
                         views.setTextViewText(R.id.Time, info.mTime);
                         views.setTextViewText(R.id.Temp, info.mTempNow);
                         views.setTextViewText(R.id.Date, info.mDate);
                         views.setTextViewText(R.id.AmPm, info.mAmPm);
                         views.setTextViewText(R.id.TempMinMax,info.mTempHighLow);
                         views.setTextViewText(R.id.WeatherStatus, info.mStatus);
                         
                         views.setViewVisibility(R.id.ShowCityDataLayout, View.VISIBLE);
                         views.setViewVisibility(R.id.ShowSubCityDataLayout, View.VISIBLE);
                         views.setViewVisibility(R.id.NoCityData, View.GONE);
                     }
                     
                     /* sub city */
                     int position = nextSubCityPosition(subCityPos, cursor.getCount());
                     info = getWeatherInfo(cursor, position, 3);
                     // Needs at least 2 cities; otherwise the first sub slot is hidden.
                     if(info != null && count >= DEFAULT_CITY_CNT + 1) {
                         views.setViewVisibility(R.id.ShowSubCityDataLayout1, View.VISIBLE);
                         views.setImageViewResource(R.id.SubWeatherIcon1, info.mIcon);
                         views.setTextViewText(R.id.SubCityName1, info.mCity);
                         views.setTextViewText(R.id.SubTemp1, info.mTempNow);
                         views.setTextViewText(R.id.SubTime1, info.mTime);
                         views.setTextViewText(R.id.SubAmPm1, info.mAmPm);
                         views.setTextViewText(R.id.SubWeatherStatus1, info.mStatus);
                     } else {
                         views.setViewVisibility(R.id.ShowSubCityDataLayout1, View.GONE);
                     }
                     
                     position = nextSubCityPosition(position +1, cursor.getCount());
                     info = getWeatherInfo(cursor, position, 3);
                     // Needs at least 3 cities; otherwise the second sub slot is hidden.
                     if(info != null && count >= TYPE1_VIEW_CITY_CNT) {
                         views.setViewVisibility(R.id.ShowSubCityDataLayout2, View.VISIBLE);
                         views.setImageViewResource(R.id.SubWeatherIcon2, info.mIcon);
                         views.setTextViewText(R.id.SubCityName2, info.mCity);
                         views.setTextViewText(R.id.SubTemp2, info.mTempNow);
                         views.setTextViewText(R.id.SubTime2, info.mTime);
                         views.setTextViewText(R.id.SubAmPm2, info.mAmPm);
                         views.setTextViewText(R.id.SubWeatherStatus2, info.mStatus);

                     } else {
                         views.setViewVisibility(R.id.ShowSubCityDataLayout2, View.GONE);
                     }
                 } else {
                    WeatherInfo info = getWeatherInfo(cursor, cityPos, 4);
                    if(info != null) {
                        views.setImageViewResource(R.id.WeatherIcon, info.mIcon);
                        views.setTextViewText(R.id.CityName, info.mCity);
                        views.setTextViewText(R.id.Time, info.mTime);
                        views.setTextViewText(R.id.Temp,info.mTempNow);
                        views.setTextViewText(R.id.Date, info.mDate);
                        views.setTextViewText(R.id.AmPm, info.mAmPm);
                        views.setTextViewText(R.id.TempMinMax,info.mTempHighLow);
                        views.setTextViewText(R.id.WeatherStatus, info.mStatus);

                        views.setViewVisibility(R.id.ShowCityDataLayout, View.VISIBLE);
                        views.setViewVisibility(R.id.NoCityData, View.GONE);
                    }
                 }
             } else {
                 // An empty result swaps in the no-data view, and type-1 widgets also hide the
                 // whole sub-city area.
                 views.setViewVisibility(R.id.NoCityData, View.VISIBLE);
                 views.setViewVisibility(R.id.ShowCityDataLayout, View.GONE);
                 
                 if(type == WIDGET_TYPE1)
                     views.setViewVisibility(R.id.ShowSubCityDataLayout, View.GONE);
             }
        } finally {
            // The cursor is closed even if building the view throws.
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return views;
    }
    
    /**
     * Any type other than 0 or 1 reports no pending ids.
     */
    private static boolean hasMoreUpdates(int type) {
        boolean more = false;
        switch(type) {
        case WIDGET_TYPE0:
            more = !sAppWidgetIds.isEmpty();
            break;
        case WIDGET_TYPE1:
            more = !sAppWidgetExtIds.isEmpty();
            break;
        }
        return more;
    }
    
    /**
     * Called only after hasMoreUpdates has found the type's queue non-empty, so the head id of
     * that queue is taken. 0 is the fallback when nothing is taken.
     */
    private static int getNextUpdate(int type) {
        int update = 0;
        switch(type) {
        case WIDGET_TYPE0:
            if(sAppWidgetIds.peek() != null) {
                update = sAppWidgetIds.poll();
                break;
            }
        case WIDGET_TYPE1:
            if(sAppWidgetExtIds.peek() != null) {
                update = sAppWidgetExtIds.poll();
                break;
            }
        default:
            update = 0;
            break;
        }
        return update;
    }

    /**
     * Each queued id of the type gets its own buildWidgetView call on the same RemoteViews object
     * before being pushed, and the loop ends when that queue is empty.
     */
    public void foreachWidgetUpdate(int type, RemoteViews widgetView,
            boolean timeUpdate) {
        AppWidgetManager gm = AppWidgetManager.getInstance(this);
        while (hasMoreUpdates(type)) {
            int appWidgetId = getNextUpdate(type);
            
            RemoteViews views = buildWidgetView(type, widgetView, timeUpdate);
            
            if(null != views) {
                gm.updateAppWidget(appWidgetId, views);
            }
        }
    }
    
    /**
     * Holds one city's formatted values between getWeatherInfo and the code that fills the views.
     */
    private class WeatherInfo {
        public int mIcon = 0;
        public String mCity = null;
        public String mTime = null;
        public String mTempNow = null;
        public String mDate = null;
        public String mAmPm = null;
        public String mTempHighLow = null;
        public String mStatus = null;

        WeatherInfo(
                int mIcon,
                String mCity,
                String mTime,
                String mTempNow,
                String mDate,
                String mAmPm,
                String mTempHighLow,
                String mStatus){

            this.mIcon = mIcon;
            this.mCity = mCity;
            this.mTime = mTime;
            this.mTempNow = mTempNow;
            this.mDate = mDate;
            this.mAmPm = mAmPm;
            this.mTempHighLow = mTempHighLow;
            this.mStatus = mStatus;
        }
    }
}
