/*
 * Keeps one SQLiteOpenHelper for the process, which builds two tables on first open. One is a
 * catalogue of cities to pick from. The other holds the saved cities, with per-row widget flags, a
 * cached UTC offset and six days of forecast columns. A pick copies city, state and time zone from
 * the catalogue into the saved table, and updateWeather later fills the weather columns from
 * values keyed by column name. The fetch methods return open cursors that the caller must close,
 * and sorting by local time first rewrites the stored offsets so the ORDER BY sees current ones.
 */
package com.rentebex.world;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's database, one per process: the city table loaded from assets/cities.dat and the saved
 * cities ("my cities") with their weather. Temperatures are Celsius; day0 is when the forecast was
 * made (ms), 0 before the first one.
 */
public class DbAdapter extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "moxiworld.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade does
     * nothing, so a schema change also needs code there.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CITIES = "cities";
    private static final String TABLE_MY_CITIES = "mycities";

    /**
     * Held by a city until its first forecast; outside the +/-80 range, so the views show "?".
     */
    public static final int UNKNOWN_TEMPERATURE = 999;

    /**
     * Created lazily under the class lock in getInstance and never reset, so the helper lives as
     * long as the process.
     */
    private static DbAdapter sInst = null;

    private DbAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's application context is kept.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (sInst == null)
            sInst = new DbAdapter(context.getApplicationContext());
        return sInst;
    }

    public static boolean isExists(Context context) {
        // Checks the file only. getInstance alone does not create it, because the helper opens the
        // database on the first getReadableDatabase or getWritableDatabase call.
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * The first 8 characters of the header line of assets/cities.dat.
     */
    public static String getCityDataVersion(Context context) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("cities.dat")));
            try {
                // A header line shorter than 8 characters throws StringIndexOutOfBoundsException.
                return reader.readLine().substring(0, 8);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Asset read failures are rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Catalogue rows: one per selectable city, with no weather columns.
        db.execSQL("CREATE TABLE " + TABLE_CITIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " city TEXT NOT NULL, state TEXT, timezone TEXT)");
        // utc_offset (ms) is refreshed before each sort by local time.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_MY_CITIES
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, city TEXT NOT NULL, state TEXT,"
                + " timezone TEXT, utc_offset INTEGER DEFAULT 0, def_city INTEGER DEFAULT 0,"
                + " widget_checked INTEGER DEFAULT 1, curr INTEGER DEFAULT " + UNKNOWN_TEMPERATURE
                + ", brief0 TEXT DEFAULT ''");
        // Six forecast days, 0 through 5, each with day, icon, high and low columns; for example
        // day3, icon3, high3, low3. The high and low defaults hold the unknown marker until a
        // forecast arrives, and day defaults to 0 so the row counts as never forecast.
        for (int i = 0; i <= 5; i++) {
            sql.append(", day" + i + " INTEGER DEFAULT 0, icon" + i + " INTEGER DEFAULT 0, high" + i
                    + " INTEGER DEFAULT " + UNKNOWN_TEMPERATURE + ", low" + i
                    + " INTEGER DEFAULT " + UNKNOWN_TEMPERATURE);
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }

    //--- city table

    public void deleteAllCities() {
        // Clears the catalogue only; saved cities live in their own table and keep their rows.
        getWritableDatabase().delete(TABLE_CITIES, null, null);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long addCity(String city, String state, String timezone) {
        return getWritableDatabase().insert(TABLE_CITIES, null, cityValues(city, state, timezone));
    }

    public Cursor fetchAllCities() {
        // All columns, ordered by name under SQLite's default binary collation, so uppercase names
        // sort before lowercase ones.
        return getReadableDatabase().query(TABLE_CITIES, null, null, null, null, null, "city");
    }

    private static ContentValues cityValues(String city, String state, String timezone) {
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("state", state);
        values.put("timezone", timezone);
        return values;
    }

    //--- my cities

    public long addMyCity(String city, String state, String timezone) {
        // Every column other than the three copied ones takes its table default, so curr is
        // UNKNOWN_TEMPERATURE and day0 is 0 until updateWeather runs. Returns the row id, or -1 on
        // failure.
        return getWritableDatabase().insert(TABLE_MY_CITIES, null, cityValues(city, state, timezone));
    }

    /**
     * Refreshes the state and time zone of the saved cities of that name.
     */
    public int updateMyCity(String city, String state, String timezone) {
        ContentValues values = cityValues(city, state, timezone);
        // city is removed from the values so only state and timezone change. The name serves only
        // as the match key, every saved row with that name is updated, and the return is the
        // number of rows changed.
        values.remove("city");
        return getWritableDatabase().update(TABLE_MY_CITIES, values, "city=?", new String[] { city });
    }

    /**
     * The name that the weather service is asked for, or null for an unknown row.
     */
    public String getLocationName(long rowId) {
        Cursor c = getReadableDatabase().query(TABLE_MY_CITIES, new String[] { "city" }, "_id=?",
                new String[] { String.valueOf(rowId) }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public int updateWeather(ContentValues values, long rowId) {
        // values must be keyed by saved-table column names. Returns the number of rows changed,
        // which is 0 for an unknown rowId.
        return updateRow(values, rowId);
    }

    /**
     * Saved cities never forecasted, or whose forecast is older than the update interval.
     */
    public Cursor fetchUpdateRequiredMyCities() {
        // Example: with an interval of N hours, a row forecast N+1 hours ago has day0 below the
        // cut-off and is returned, and one forecast N-1 hours ago is not. A never-forecast row has
        // day0 0, which is always below the cut-off.
        long expired = System.currentTimeMillis()
                - Settings.DEFAULT_UPDATE_INTERVAL * AlarmManager.INTERVAL_HOUR;
        return getReadableDatabase().query(TABLE_MY_CITIES, null, "day0<?",
                new String[] { String.valueOf(expired) }, null, null, "_id");
    }

    /**
     * sortBy is one of Settings.SORT_BY_*. SORT_BY_WIDGET gives the cities ticked for the widgets,
     * SORT_BY_DEF_CITY the same with my city first, SORT_BY_WIDGET_SETTING every saved city.
     */
    public Cursor fetchAllMyCities(int sortBy, boolean descending) {
        String selection = null;
        String order;
        switch (sortBy) {
        case Settings.SORT_BY_CITY_NAME:
            order = "city";
            break;
        case Settings.SORT_BY_LOCAL_TIME:
            // Offsets shift with daylight saving, so they are recomputed at query time, just
            // before ordering by them.
            updateUtcOffsets();
            order = "utc_offset";
            break;
        case Settings.SORT_BY_TEMPERATURE:
            // Unforecast rows hold 999, so they sort last ascending and first descending.
            order = "curr";
            break;
        case Settings.SORT_BY_WIDGET:
            selection = "widget_checked=1";
            order = "_id";
            break;
        case Settings.SORT_BY_DEF_CITY:
            selection = "widget_checked=1";
            // def_city is 1 for the default city, so DESC puts it first and the rest follow in
            // added order.
            order = "def_city DESC, _id";
            break;
        default:
            order = "_id";
            break;
        }
        if (descending) {
            // The suffix lands on the whole ORDER BY and reverses only its last term. For the
            // default-city sort the result is "def_city DESC, _id DESC", so the default city stays
            // first.
            order += " DESC";
        }
        return getReadableDatabase().query(TABLE_MY_CITIES, null, selection, null, null, null, order);
    }

    private void updateUtcOffsets() {
        // The distinct query returns each time zone once, and a single update then sets the offset
        // on every city that shares that zone.
        Cursor c = getReadableDatabase().query(true, TABLE_MY_CITIES, new String[] { "timezone" },
                null, null, null, null, null, null);
        long now = System.currentTimeMillis();
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                // Offset in ms at this instant, daylight saving included; a zone at UTC+9 stores
                // 32400000.
                values.put("utc_offset", Utils.getTimeZone(c.getString(0), false).getOffset(now));
                getWritableDatabase().update(TABLE_MY_CITIES, values, "timezone=?",
                        new String[] { c.getString(0) });
            }
        } finally {
            c.close();
        }
    }

    public void updateClearDefCity() {
        ContentValues values = new ContentValues();
        values.put("def_city", 0);
        // Has no where clause, so it clears the flag on every saved row. Calling it before
        // updateWidgetDefCity leaves only the newly marked row flagged.
        getWritableDatabase().update(TABLE_MY_CITIES, values, null, null);
    }

    public void updateWidgetDefCity(long rowId, boolean defCity) {
        ContentValues values = new ContentValues();
        values.put("def_city", defCity ? 1 : 0);
        // Touches only this row; other rows keep their def_city.
        updateRow(values, rowId);
    }

    public void updateWidgetChecked(long rowId, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("widget_checked", checked ? 1 : 0);
        updateRow(values, rowId);
    }

    private int updateRow(ContentValues values, long rowId) {
        // Shared by the per-row setters. Returns the count of changed rows, 0 when rowId is
        // absent.
        return getWritableDatabase().update(TABLE_MY_CITIES, values, "_id=?",
                new String[] { String.valueOf(rowId) });
    }

}
