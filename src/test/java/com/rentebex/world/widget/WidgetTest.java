/*
 * Tests the small and large home-screen widgets under Robolectric shadows. The providers are asked
 * to update, and the service they start is then run by hand through
 * WidgetUpdateIntentService.onHandleIntent. Saved alarms are looked up by a piece of their intent
 * URI and fired or run to step the city rotation and the minute clock. The last test starts a
 * weather server, fires the UpdateService alarm, waits for the controller to store a forecast, and
 * checks that disabling the widget cancels every alarm.
 */
package com.rentebex.world.widget;

import static com.rentebex.world.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.rentebex.world.DbAdapter;
import com.rentebex.world.Fixture;
import com.rentebex.world.MoxiWorld;
import com.rentebex.world.R;
import com.rentebex.world.Settings;
import com.rentebex.world.UpdateService;
import com.rentebex.world.WidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Jobs 6, 9 and 10: the two widgets, their alarms and the scheduled weather updates.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Context mApp;
    private ShadowAppWidgetManager mWidgets;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
        // the rotation positions are statics of the service
        setServiceStatic("cityPos", 0);
        setServiceStatic("subCityPos", 1);
        setServiceStatic("nextCityShow", false);
        mApp = Fixture.app();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void smallWidgetShowsRotatesAndOpensTheApp() {
        int id = mWidgets.createWidget(WidgetProvider.class, R.layout.appwidget);
        WidgetProvider.WidgetUpdate(mApp);
        // With no saved cities, the widget shows its NoCityData view.
        runStartedService();
        assertEquals(View.VISIBLE, mWidgets.getViewFor(id).findViewById(R.id.NoCityData).getVisibility());

        addCity("London", 12);
        addCity("Paris", 15);
        WidgetProvider.WidgetUpdate(mApp);
        runStartedService();
        View view = mWidgets.getViewFor(id);
        assertEquals(View.GONE, view.findViewById(R.id.NoCityData).getVisibility());
        assertEquals("London", text(view, R.id.CityName));
        assertEquals("12°C", text(view, R.id.Temp));
        // High and low come from values: 12 gives H:14°/L:8°.
        assertEquals("H:14°/L:8°", text(view, R.id.TempMinMax));
        assertEquals("Rain", text(view, R.id.WeatherStatus));

        // Running the next_city alarm's intent moves the small widget from London to Paris.
        run(alarm("next_city=true"));
        assertEquals("Paris", text(mWidgets.getViewFor(id), R.id.CityName));

        mWidgets.getViewFor(id).findViewById(R.id.WidgetLayout).performClick();
        Intent start = shadowOf((Application) mApp).getNextStartedActivity();
        assertEquals(MoxiWorld.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void largeWidgetShowsMyCityAndRotatesSubCitiesEveryMinute() {
        int id = mWidgets.createWidget(WidgetProviderExt.class, R.layout.appwidget_ext);
        addCity("London", 12);
        addCity("Paris", 15);
        long tokyo = addCity("Tokyo", 11);
        addCity("Moscow", -7);
        // Tokyo becomes the def city, so it stays as the main city while the other three rotate
        // through the two sub slots.
        DbAdapter.getInstance(mApp).updateWidgetDefCity(tokyo, true);
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(mApp, WidgetProviderExt.class)));
        runStartedService();

        ScheduledAlarm minute = alarm(WidgetProviderExt.WIDGET_TIME_UPDATE);
        // The minute alarm is set to one second past a whole minute.
        assertEquals(1000, minute.triggerAtTime % 60000);
        mAlarms.fireAlarm(minute);
        Intent timeUpdate = runStartedService();
        assertTrue(timeUpdate.getBooleanExtra(WidgetUpdateIntentService.TIME_UPDATE, false));
        View view = mWidgets.getViewFor(id);
        assertEquals("Tokyo", text(view, R.id.CityName));
        assertEquals("London", text(view, R.id.SubCityName1));
        assertEquals("Paris", text(view, R.id.SubCityName2));

        // One rotation step moves the sub slots along by one city, London and Paris to Paris and
        // Moscow, and leaves the main city fixed.
        run(alarm("next_city=true"));
        view = mWidgets.getViewFor(id);
        assertEquals("Tokyo", text(view, R.id.CityName));
        assertEquals("Paris", text(view, R.id.SubCityName1));
        assertEquals("Moscow", text(view, R.id.SubCityName2));
        assertEquals("-7°C", text(view, R.id.SubTemp2));
    }

    @Test
    public void placedWidgetSchedulesWeatherUpdatesUntilRemoved() throws Exception {
        Fixture.startWeatherServer();
        try {
            Fixture.addMyCity("London", "Europe/London");
            mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                    .setComponent(new ComponentName(mApp, WidgetProvider.class)));
            shadowOf(Looper.getMainLooper()).idle();
            ScheduledAlarm update = alarm("UpdateService");
            // The weather update alarm repeats every five hours.
            assertEquals(5 * AlarmManager.INTERVAL_HOUR, update.interval);

            mAlarms.fireAlarm(update);
            Intent start = shadowOf((Application) mApp).getNextStartedService();
            assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
            // The service is driven by hand, with start id 1. Its weather fetch runs on the
            // controller's worker, so the test waits with Fixture.await before reading the
            // database.
            Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
            Fixture.await();
            Cursor c = DbAdapter.getInstance(mApp).fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false);
            c.moveToFirst();
            // 12 is London's current temperature in the server's data file.
            assertEquals(12, c.getInt(c.getColumnIndex("curr")));
            c.close();

            // Disabling the last widget must cancel every alarm, including the minute and rotation
            // ones.
            mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                    .setComponent(new ComponentName(mApp, WidgetProvider.class)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, mAlarms.getScheduledAlarms().size());
        } finally {
            Fixture.stopWeatherServer();
        }
    }

    private static void setServiceStatic(String name, Object value) throws Exception {
        // Sets a static of the service by reflection; the field must exist with a type that
        // accepts the value.
        Field field = WidgetUpdateIntentService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private long addCity(String city, int curr) {
        // The timezone is the same for every test city, because only the weather values matter to
        // these widgets.
        long rowId = Fixture.addMyCity(city, "Europe/London");
        DbAdapter.getInstance(mApp).updateWeather(values(curr), rowId);
        return rowId;
    }

    private static ContentValues values(int curr) {
        ContentValues values = new ContentValues();
        values.put("curr", curr);
        // Derived so that each city's high is curr+2 and its low curr-4. day0 is now, so the row
        // counts as freshly forecasted.
        values.put("high0", curr + 2);
        values.put("low0", curr - 4);
        values.put("brief0", "Rain");
        values.put("icon0", 3);
        values.put("day0", System.currentTimeMillis());
        return values;
    }

    /**
     * The scheduled alarm whose intent names that action, component or data.
     */
    private ScheduledAlarm alarm(String part) {
        // Matches a substring of the saved intent's URI, so an action, component or extra such as
        // next_city=true can pick the alarm. The first match wins, and a missing alarm fails the
        // test.
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().toUri(0).contains(part)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + part);
    }

    private Intent run(ScheduledAlarm alarm) {
        return run(shadowOf(alarm.operation).getSavedIntent());
    }

    /**
     * Runs the widget service for what the provider asked last.
     */
    private Intent runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last started intent is run. Earlier requests are treated as replaced by it.
        List<Intent> started = shadowOf((Application) mApp).getAllStartedServices();
        return run(started.get(started.size() - 1));
    }

    private static Intent run(Intent intent) {
        // Calling onHandleIntent on the test thread runs the work synchronously, where a started
        // IntentService would run it on its own thread.
        Robolectric.buildService(WidgetUpdateIntentService.class, intent).create().get().onHandleIntent(intent);
        return intent;
    }

}
