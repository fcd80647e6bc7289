/*
 * Fills the saved-cities table with known names, zones, temperatures and forecast times. It then
 * checks the order and membership of every fetchAllMyCities sort and of
 * fetchUpdateRequiredMyCities.
 */
package com.rentebex.world;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sort and filter rules of the saved cities that the grid, the widgets and the updates rest
 * on.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void myCitiesFollowSortFieldOrderAndWidgetChoice() {
        // day0 is 0 here, so these rows stay never forecast; only order and filters are under
        // test.
        long tokyo = add("Tokyo", "Asia/Tokyo", 11, 0);
        long london = add("London", "Europe/London", 12, 0);
        long newYork = add("New York", "America/New_York", 3, 0);

        assertCities(Settings.SORT_BY_ADDED_DATE, false, "Tokyo", "London", "New York");
        assertCities(Settings.SORT_BY_ADDED_DATE, true, "New York", "London", "Tokyo");
        assertCities(Settings.SORT_BY_CITY_NAME, false, "London", "New York", "Tokyo");
        // New York lies west of London and London west of Tokyo, so this order holds in any season
        // despite daylight saving.
        assertCities(Settings.SORT_BY_LOCAL_TIME, false, "New York", "London", "Tokyo");
        assertCities(Settings.SORT_BY_LOCAL_TIME, true, "Tokyo", "London", "New York");
        // By temperature: 3, 11, 12.
        assertCities(Settings.SORT_BY_TEMPERATURE, false, "New York", "Tokyo", "London");

        Fixture.db().updateWidgetChecked(london, false);
        // Unticked London drops out of the widget list, but the widget-setting sort still lists it
        // in added order.
        assertCities(Settings.SORT_BY_WIDGET, false, "Tokyo", "New York");
        assertCities(Settings.SORT_BY_WIDGET_SETTING, false, "Tokyo", "London", "New York");
        Fixture.db().updateWidgetDefCity(newYork, true);
        // The default city leads, and the rest keep added order.
        assertCities(Settings.SORT_BY_DEF_CITY, false, "New York", "Tokyo");
        // Cleared first, so New York loses the flag and only Tokyo is marked.
        Fixture.db().updateClearDefCity();
        Fixture.db().updateWidgetDefCity(tokyo, true);
        assertCities(Settings.SORT_BY_DEF_CITY, false, "Tokyo", "New York");
    }

    @Test
    public void updateIsRequiredForCitiesNeverForecastedOrOlderThanTheInterval() {
        long hour = 60 * 60 * 1000L;
        add("London", "Europe/London", 12, 0);
        // Paris is one hour past the interval and is due, while Tokyo, one hour short of it, is
        // not. London, never forecast with day0 0, is always due.
        add("Paris", "Europe/Paris", 15, System.currentTimeMillis() - (Settings.DEFAULT_UPDATE_INTERVAL + 1) * hour);
        add("Tokyo", "Asia/Tokyo", 11, System.currentTimeMillis() - (Settings.DEFAULT_UPDATE_INTERVAL - 1) * hour);
        assertEquals(Arrays.asList("London", "Paris"), cities(Fixture.db().fetchUpdateRequiredMyCities()));
    }

    private long add(String city, String timezone, int curr, long day0) {
        long rowId = Fixture.addMyCity(city, timezone);
        ContentValues values = new ContentValues();
        values.put("curr", curr);
        values.put("day0", day0);
        Fixture.db().updateWeather(values, rowId);
        return rowId;
    }

    private void assertCities(int sortBy, boolean descending, String... expected) {
        assertEquals(Arrays.asList(expected), cities(Fixture.db().fetchAllMyCities(sortBy, descending)));
    }

    private static List<String> cities(Cursor c) {
        List<String> cities = new ArrayList<String>();
        while (c.moveToNext()) {
            cities.add(c.getString(c.getColumnIndex("city")));
        }
        // The cursor is closed here, so every call needs a fresh one.
        c.close();
        return cities;
    }

}
