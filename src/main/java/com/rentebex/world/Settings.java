/*
 * Preference screen plus static accessors for app options kept in the default SharedPreferences.
 * The static getters read each key with the default declared here, so every caller gets the same
 * fallback. Booleans are stored as they are, while list choices are stored as decimal strings and
 * parsed back to int. The activity loads R.xml.preferences, shows the chosen list labels as
 * summaries, and listens for changes from onCreate until onDestroy. A change to temperature unit,
 * update policy or widget interval refreshes both widget providers. On resume, the widget interval
 * item is enabled only when the SORT_BY_WIDGET city query returns more than one row.
 */
package com.rentebex.world;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.rentebex.world.widget.WidgetProviderExt;
import com.rentebex.world.widget.WidgetSelectActivity;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREFERENCES = "MoxiWorldPrefs";

    public static final String PREF_TEMP_UNIT = "temperatureUnit"; // boolean; true - Celsius, false - Fahrenheit
    public static final String PREF_TIME_DISPLAY = "timeDisplay"; // boolean; true - military, false - normal
    public static final String PREF_SORT_ORDER = "sortOrder"; // boolean; true - descending, false - ascending
    public static final String PREF_UPDATE_POLICY = "updatePolicy"; // boolean; true - automatic, false - manual
    public static final String PREF_SAVED_POSITION = "cursorPosition";
    public static final String PREF_SAVED_VIEW_MODE = "viewMode";

    public static final boolean DEFAULT_TEMP_UNIT_IS_CELSIUS = true;
    public static final boolean DEFAULT_TIME_DISPLAY = false;
    public static final boolean DEFAULT_SORT_ORDER_IS_DESCENDING = false;
    public static final boolean DEFAULT_UPDATE_POLICY = true;
    public static final int DEFAULT_UPDATE_INTERVAL = 5;

    public static final String PREF_CITY_VERSION = "cityVersion";  // string; city database version

    public static final String PREF_SORT_BY = "sortBy";
    /**
     * ListPreference keeps its values as strings, so the default is the string "0"; getSortField
     * parses it back. Using SORT_BY_ADDED_DATE before its declaration compiles because it is a
     * constant.
     */
    public static final String DEFAULT_SORT_BY = Integer.toString(Settings.SORT_BY_ADDED_DATE);
    public static final String PREF_WIDGET_DISPLAY_INTERVAL = "widgetDisplayInterval";
    /**
     * Default interval as the string "10" (WIDGET_DISPLAY2); getWidgetUpdate turns it back into an
     * int.
     */
    public static final String DEFAULT_WIDGET_DISPLAY_INTERVAL = Integer.toString(Settings.WIDGET_DISPLAY2);

    /**
     * Sort codes are stored as decimal strings under PREF_SORT_BY and passed to
     * DbAdapter.fetchAllMyCities. This file queries with SORT_BY_WIDGET, and
     * TaskController.updateWeatherAll uses SORT_BY_ADDED_DATE.
     */
    public static final int SORT_BY_ADDED_DATE = 0;
    public static final int SORT_BY_CITY_NAME = 1;
    public static final int SORT_BY_LOCAL_TIME = 2;
    public static final int SORT_BY_TEMPERATURE = 3;
    public static final int SORT_BY_WIDGET = 4;
    public static final int SORT_BY_DEF_CITY = 5;
    public static final int SORT_BY_WIDGET_SETTING = 6;

    /**
     * Choices for PREF_WIDGET_DISPLAY_INTERVAL. WIDGET_DISPLAY2 supplies the default returned when
     * nothing has been stored.
     */
    public static final int WIDGET_DISPLAY1 = 5;
    public static final int WIDGET_DISPLAY2 = 10;
    public static final int WIDGET_DISPLAY3 = 15;
    public static final int WIDGET_DISPLAY4 = 30;
    public static final int WIDGET_DISPLAY5 = 60;
    public static final String PREF_WIDGET_SELECT_CITY = "selectCityforWidget";

    private static final String TAG = "Settings";

    /**
     * Both list items are kept so that onSharedPreferenceChanged and onResume can update their
     * summary and enabled state.
     */
    private ListPreference mSortField;
    private ListPreference mUpdateInterval;

    /**
     * The Context overloads fetch the default preferences on every call. The SharedPreferences
     * overloads let a caller that already holds the preferences skip that lookup.
     */
    public static boolean isCelsius(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isCelsius(sp);
    }

    public static boolean isCelsius(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_TEMP_UNIT, DEFAULT_TEMP_UNIT_IS_CELSIUS);
    }

    public static String getCityVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string until setCityVersion has stored a value.
        return sp.getString(PREF_CITY_VERSION, "");
    }

    public static void setCityVersion(Context context, String new_version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously. TaskController calls this on its worker thread only after
        // a city load has finished and its line count has matched.
        sp.edit().putString(PREF_CITY_VERSION, new_version).commit();
    }

    public static boolean isSortOrderDescending(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isSortOrderDescending(sp);
    }

    public static boolean isSortOrderDescending(SharedPreferences sp) {
        return sp.getBoolean(PREF_SORT_ORDER, DEFAULT_SORT_ORDER_IS_DESCENDING);
    }

    public static boolean isTimeDisplayMilitary(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isTimeDisplayMilitary(sp);
    }

    public static boolean isTimeDisplayMilitary(SharedPreferences sp) {
        return sp.getBoolean(PREF_TIME_DISPLAY, DEFAULT_TIME_DISPLAY);
    }

    public static boolean isAutomaticUpdates(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isAutomaticUpdates(sp);
    }

    public static boolean isAutomaticUpdates(SharedPreferences sp) {
        return sp.getBoolean(PREF_UPDATE_POLICY, DEFAULT_UPDATE_POLICY);
    }

    public static int getSortField(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return getSortField(sp);
    }

    public static int getSortField(SharedPreferences sp) {
        // Integer.parseInt throws NumberFormatException if the stored string is not a decimal
        // integer.
        return Integer.parseInt(sp.getString(PREF_SORT_BY, DEFAULT_SORT_BY));
    }

    /**
     * Returns the stored interval choice as an int, for example 10 when the key has never been
     * set.
     */
    public static int getWidgetUpdate(SharedPreferences sp){
        return Integer.parseInt(sp.getString(PREF_WIDGET_DISPLAY_INTERVAL, DEFAULT_WIDGET_DISPLAY_INTERVAL));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findPreference below can only return items declared in this XML. The casts need
        // PREF_SORT_BY and PREF_WIDGET_DISPLAY_INTERVAL to be ListPreference entries.
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Registered here and unregistered in onDestroy, so summaries and widgets follow changes
        // only while this activity exists.
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        mSortField = (ListPreference) preferenceScreen.findPreference(PREF_SORT_BY);
        // getEntry gives the label of the current value rather than the stored code, for example
        // the city-name label instead of "1".
        mSortField.setSummary(mSortField.getEntry());
        mUpdateInterval = (ListPreference) preferenceScreen.findPreference(PREF_WIDGET_DISPLAY_INTERVAL);
        mUpdateInterval.setSummary(mUpdateInterval.getEntry());

        Preference selectCityforWidget = findPreference(PREF_WIDGET_SELECT_CITY);
        // One Intent is built here and reused on every click; returning true marks the click as
        // handled.
        final Intent intent = new Intent(this, WidgetSelectActivity.class);
        selectCityforWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so coming back from WidgetSelectActivity
        // re-evaluates whether the interval item applies.
        mUpdateInterval.setEnabled(isEnableUpdateIntervalItem());
    }

    @Override
    protected void onDestroy() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Unregisters before super.onDestroy, matching the registration made in onCreate.
        preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(PREF_SORT_BY)) {
            // The preference already holds the new value when this runs, so getEntry returns the
            // newly chosen label.
            mSortField.setSummary(mSortField.getEntry().toString());
        }

        if (key.equals(PREF_WIDGET_DISPLAY_INTERVAL)) {
            mUpdateInterval.setSummary(mUpdateInterval.getEntry().toString());
        }

        // widgets are refreshed regardless of the update policy
        if (
               (key.equals(Settings.PREF_TEMP_UNIT))
            || (key.equals(Settings.PREF_UPDATE_POLICY))
            || (key.equals(Settings.PREF_WIDGET_DISPLAY_INTERVAL))
        ) {
            // Both widget providers are refreshed, so either kind of widget shows the new unit or
            // interval.
            WidgetProvider.WidgetUpdate(this);
            WidgetProviderExt.WidgetUpdate(this);
        }
    }

    /**
     * Returns true only when the widget-ordered city query returns at least two rows. Any
     * exception from the query or count yields false, and the cursor is always closed in finally.
     * If no DbAdapter instance is available, the activity finishes and false is returned.
     */
    private boolean isEnableUpdateIntervalItem() {
        Cursor cursor = null;
        DbAdapter db = DbAdapter.getInstance(this);
        boolean ret = false;

        if (db != null) {
            try {
                cursor = db.fetchAllMyCities(Settings.SORT_BY_WIDGET, Settings.isSortOrderDescending(this));
                ret = cursor.getCount() > 1;
            } catch (Exception ex) {
                ret = false;
                Log.w(TAG, "DbAdapter instance might be deleted:" + ex.toString());
                ex.printStackTrace();
            } finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
        }else {
            Log.w(TAG, "failed to getInstance of DB");
            finish();
        }
        return ret;
    }

}
