/*
 * Drives MainView through Robolectric against a real weather server process that runs for the
 * whole class. Each test starts from fresh singletons and a loaded city table. Tests then add
 * cities through the menu or straight into the database, wait for the controller with
 * Fixture.await, and read grid and gallery cells through adapter views built on the spot. The
 * tests cover listeners added mid-update, sort and unit settings, the detail gallery and its
 * restore, and refreshes that fail.
 */
package com.rentebex.world;

import static com.rentebex.world.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2 to 5 through MainView, with the weather stand-in of stubs/ running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    /**
     * One server serves the whole class; Fixture.reset keeps weather.url on it between tests.
     */
    @BeforeClass
    public static void startService() throws Exception {
        Fixture.startWeatherServer();
    }

    @AfterClass
    public static void stopService() throws Exception {
        Fixture.stopWeatherServer();
    }

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
        // The city table must be loaded before addCity can find a city in the Add city list.
        Fixture.loadCities();
    }

    @Test
    public void addedCitiesGetTheirWeatherInTheGrid() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // listeners that come while the worker tells the others of the update
        final TaskController tc = Fixture.controller();
        // Two listeners, each of which registers a further plain TaskListener from inside
        // updateServiceStarted. The test passes only if adding listeners during that notification
        // does not break the update.
        for (int i = 0; i < 2; i++) {
            tc.addListener(new TaskListener() {
                @Override
                public void updateServiceStarted() {
                    tc.addListener(new TaskListener());
                }
            });
        }
        addCity(main, "London");
        addCity(main, "Tokyo");
        Fixture.await();

        // Grid cells follow the order the cities were added: London at 0, Tokyo at 1. The
        // temperatures come from the server's data file.
        View london = cell(main, R.id.grid, 0);
        assertEquals("London", text(london, R.id.city));
        assertEquals("12°C", text(london, R.id.temp_curr));
        assertEquals("H:14/L:8", text(london, R.id.temp_highLow));
        assertEquals("11°C", text(cell(main, R.id.grid, 1), R.id.temp_curr));
        // the window's progress bar, through UiHandler, ends complete
        ProgressBar progress = (ProgressBar) main.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
        // The window progress bar runs from 0 to Android's 10000, so 10000 means the update
        // reached its end.
        assertEquals(10000, progress.getProgress());
    }

    @Test
    public void gridFollowsSortAndUnitOfTheSettings() {
        // These rows are written straight to the database with no weather, so only the update on
        // resume can fill them.
        Fixture.addMyCity("London", "Europe/London");
        Fixture.addMyCity("Moscow", "Europe/Moscow");
        Fixture.addMyCity("Tokyo", "Asia/Tokyo");
        // automatic updates fetch the out-of-date cities on resume
        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        Fixture.await();
        assertEquals("12°C", text(cell(controller.get(), R.id.grid, 0), R.id.temp_curr));

        // MainView is paused while the settings change through the Settings activity. Resuming it
        // must re-read the sort order and the unit.
        controller.pause();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((ListPreference) settings.findPreference(Settings.PREF_SORT_BY)).setValue("3");
        ((CheckBoxPreference) settings.findPreference(Settings.PREF_TEMP_UNIT)).setChecked(false);
        controller.resume();

        MainView main = controller.get();
        assertEquals("Moscow", text(cell(main, R.id.grid, 0), R.id.city));
        assertEquals("19°F", text(cell(main, R.id.grid, 0), R.id.temp_curr));
        assertEquals("H:23/L:10", text(cell(main, R.id.grid, 0), R.id.temp_highLow));
        assertEquals("Tokyo", text(cell(main, R.id.grid, 1), R.id.city));
        assertEquals("London", text(cell(main, R.id.grid, 2), R.id.city));
    }

    @Test
    public void detailPageBackAndRestartKeepViewAndPosition() {
        Fixture.addMyCity("London", "Europe/London");
        Fixture.addMyCity("Paris", "Europe/Paris");
        Fixture.addMyCity("Reykjavik", "Atlantic/Reykjavik");
        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        Fixture.await();
        MainView main = controller.get();
        GridView grid = (GridView) main.findViewById(R.id.grid);
        ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.view_switcher);

        // Clicking grid position 1 opens that city in the detail gallery, the switcher's child 1.
        grid.performItemClick(cell(main, R.id.grid, 1), 1, grid.getItemIdAtPosition(1));
        assertEquals(1, switcher.getDisplayedChild());
        View paris = cell(main, R.id.gallery, 1);
        assertEquals("Paris", text(paris, R.id.detail_city));
        assertEquals("Partly cloudy", text(paris, R.id.detail_brief));
        assertEquals("H:17 L:9", text(paris, R.id.detail_curr_high_low));
        assertEquals("19/10°C", text(paris, R.id.detail_temp1));
        assertEquals(main.getString(R.string.forecasted_just_now),
                text(paris, R.id.detail_date_forecasted));
        // a page first shown for a city never forecasted, then reused for one that was
        Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
        // Position 2 (Reykjavik) has no forecast. Its page is passed as the convertView for
        // position 1 (Paris), so the forecast table hidden for Reykjavik must show again.
        View page = gallery.getAdapter().getView(1, cell(main, R.id.gallery, 2), gallery);
        assertEquals(View.VISIBLE, page.findViewById(R.id.forecast_table).getVisibility());

        main.onBackPressed();
        assertEquals(0, switcher.getDisplayedChild());
        grid.performItemClick(cell(main, R.id.grid, 1), 1, grid.getItemIdAtPosition(1));
        // The restarted activity is built with no saved-instance bundle. The detail view and
        // gallery position checked below must therefore come from state kept outside the activity
        // instance.
        controller.pause().stop().destroy();

        main = Robolectric.buildActivity(MainView.class).setup().get();
        assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.view_switcher)).getDisplayedChild());
        assertEquals(1, ((Gallery) main.findViewById(R.id.gallery)).getSelectedItemPosition());
    }

    @Test
    public void unknownCityAndStoppedServiceLeaveCitiesAsTheyWere() throws Exception {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        addCity(main, "Reykjavik");
        addCity(main, "Paris");
        Fixture.await();
        // Reykjavik gets no forecast from the server, so its cell shows "?". Paris gets a real
        // temperature.
        assertEquals("?", text(cell(main, R.id.grid, 0), R.id.temp_curr));
        assertEquals("15°C", text(cell(main, R.id.grid, 1), R.id.temp_curr));
        // The forecast time of Paris, position 1 in added order. The refreshes below are judged by
        // whether it changes.
        long forecasted = day0(1);

        Fixture.stopWeatherServer();
        // The finally block restarts the server, so the later refresh and the class's
        // stopWeatherServer still have a process to work with.
        try {
            shadowOf(main).clickMenuItem(MainView.MENU_REFRESH);
            Fixture.await();
            // With no server, the refresh must leave the stored forecast time and the shown
            // temperature as they were.
            assertEquals(forecasted, day0(1));
            assertEquals("15°C", text(cell(main, R.id.grid, 1), R.id.temp_curr));
        } finally {
            Fixture.startWeatherServer();
        }
        shadowOf(main).clickMenuItem(MainView.MENU_REFRESH);
        Fixture.await();
        assertNotEquals(forecasted, day0(1));
        assertEquals("?", text(cell(main, R.id.grid, 0), R.id.temp_curr));
    }

    private static long day0(int position) {
        // Reads day0 in added-date order, ascending, so positions match the order addCity was
        // called in.
        Cursor c = DbAdapter.getInstance(Fixture.app()).fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false);
        c.moveToPosition(position);
        long day0 = c.getLong(c.getColumnIndex("day0"));
        c.close();
        return day0;
    }

    /**
     * Picks the city from the menu's Add city list.
     */
    private static void addCity(MainView main, String city) {
        shadowOf(main).clickMenuItem(MainView.MENU_ADD_CITY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Adapter cities = dialog.getListView().getAdapter();
        // Rows of the dialog's adapter are cursors positioned on a city. The first row whose city
        // column matches is clicked. An unknown name fails with that name.
        for (int i = 0; i < cities.getCount(); i++) {
            Cursor c = (Cursor) cities.getItem(i);
            if (city.equals(c.getString(c.getColumnIndex("city")))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(city);
    }

    private static View cell(MainView main, int adapterViewId, int position) {
        AdapterView<?> view = (AdapterView<?>) main.findViewById(adapterViewId);
        // Passing no convertView builds a new cell from the adapter's current data each time. The
        // result is not the view shown on screen, but it reflects the same data.
        return view.getAdapter().getView(position, null, view);
    }

}
