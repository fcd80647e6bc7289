/*
 * Builds saved cities whose time zones put their local clock at chosen hours, gives them weather
 * through updateWeather, and renders adapter views under Robolectric. It checks backgrounds,
 * weather and digit images, and the clock text. The zones are computed from the current UTC hour,
 * so each city reads the wanted hour whenever the test runs.
 */
package com.rentebex.world;

import static com.rentebex.world.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The clock, day and night, unit and image rules of Utils, through the adapters that show them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void dayRunsFromSixToEighteenLocalTime() {
        // Added in this order and read back in added order, so view positions 0 to 3 are the 5, 6,
        // 17 and 18 o'clock cities.
        add(zoneAt(5), -7);
        add(zoneAt(6), 21);
        add(zoneAt(17), 0);
        add(zoneAt(18), 0);
        DetailAdapter adapter = new DetailAdapter(Fixture.app(), R.layout.detail,
                Fixture.db().fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false));
        adapter.setTemperatureUnit(true);
        ViewGroup parent = new FrameLayout(Fixture.app());
        // 5:00 and 18:00 fall outside the 6-to-18 day, and 6:00 and 17:00 fall inside it.
        int[] backgrounds = { R.color.detail_night_bg, R.color.detail_day_bg, R.color.detail_day_bg,
                R.color.detail_night_bg };
        for (int i = 0; i < backgrounds.length; i++) {
            assertEquals(Fixture.app().getResources().getColor(backgrounds[i]),
                    ((ColorDrawable) adapter.getView(i, null, parent).getBackground()).getColor());
        }
        View night = adapter.getView(0, null, parent);
        View day = adapter.getView(1, null, parent);
        // Clear sky at night takes the night image, while the day city keeps the plain one.
        assertEquals(R.drawable.weather_clear_night, image(night, R.id.detail_curr_image));
        assertEquals(R.drawable.weather_clear, image(day, R.id.detail_curr_image));
        assertEquals(R.drawable.detail_bg_day, image(day, R.id.detail_curr_image_bg));

        // the current temperature as images, in the unit of the settings
        assertImages(night, R.drawable.temp_minus, R.drawable.temp_7, R.drawable.temp_degree_c);
        // The stored value stays Celsius and only the display converts, so 21 shows as 7, 0.
        adapter.setTemperatureUnit(false);
        // 21°C is 69.8°F
        assertImages(adapter.getView(1, null, parent), R.drawable.temp_7, R.drawable.temp_0,
                R.drawable.temp_degree_f);
    }

    @Test
    public void clockFollowsTwelveOrTwentyFourHourSetting() {
        // Position 0 reads noon and position 1 reads midnight.
        add(zoneAt(12), 0);
        add(zoneAt(0), 0);
        ListAdapter adapter = new ListAdapter(Fixture.app(), R.layout.list_item,
                Fixture.db().fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false));
        GridView parent = new GridView(Fixture.app());
        View noon = adapter.getView(0, null, parent);
        View midnight = adapter.getView(1, null, parent);
        // Only the first three characters are checked, since the minutes depend on when the test
        // runs.
        assertEquals("12:", text(noon, R.id.datetime_time).substring(0, 3));
        // In 12-hour mode AM/PM sits in its own view, split off from the time at the space.
        assertEquals("PM", text(noon, R.id.datetime_ampm));
        assertEquals("12:", text(midnight, R.id.datetime_time).substring(0, 3));
        assertEquals("AM", text(midnight, R.id.datetime_ampm));
        SimpleDateFormat date = new SimpleDateFormat("M/d/yy");
        date.setTimeZone(TimeZone.getTimeZone(zoneAt(0)));
        // The expected date is the date in the midnight city's own zone, which can differ from the
        // UTC date.
        assertEquals(date.format(new Date()), text(midnight, R.id.datetime_date));

        // Turning the time display preference on forces 24-hour text whatever the system setting.
        PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit()
                .putBoolean(Settings.PREF_TIME_DISPLAY, true).commit();
        noon = adapter.getView(0, null, parent);
        midnight = adapter.getView(1, null, parent);
        assertEquals("12:", text(noon, R.id.datetime_time).substring(0, 3));
        // The AM/PM view is left empty in 24-hour mode.
        assertEquals("", text(noon, R.id.datetime_ampm));
        assertEquals("00:", text(midnight, R.id.datetime_time).substring(0, 3));
    }

    /**
     * A zone whose clock shows that hour now.
     */
    private static String zoneAt(int hour) {
        // Example: at 10:00 UTC, hour 5 gives (5 - 10 + 24) % 24 = 19, which is over 12 and
        // becomes -5, so "GMT-05:00"; hour 18 gives 8, so "GMT+08:00". Offsets land in -11 to +12.
        int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // %+03d always writes the sign and pads the hours to two digits.
        return String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset);
    }

    private void add(String timezone, int curr) {
        ContentValues values = new ContentValues();
        values.put("curr", curr);
        values.put("icon0", Utils.WEATHER_CLEAR);
        values.put("day0", System.currentTimeMillis());
        // The zone string also serves as the city name. icon0 is clear so that the day or night
        // image shows, and day0 is now so the row counts as forecast.
        Fixture.db().updateWeather(values, Fixture.addMyCity(timezone, timezone));
    }

    private static int image(View view, int id) {
        // Robolectric records which resource each drawable was created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertImages(View page, int... images) {
        ViewGroup temp = (ViewGroup) page.findViewById(R.id.detail_curr_temp);
        // The child count pins the exact sequence, so an extra image fails too.
        assertEquals(images.length, temp.getChildCount());
        for (int i = 0; i < images.length; i++) {
            assertEquals(images[i], shadowOf(((ImageView) temp.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

}
