/*
 * Tests WidgetSelectActivity on three saved cities. The spinner's choice becomes the def_city row.
 * The checked list toggles each city's widget flag in the database and keeps its rows after the
 * screen is stopped and restarted. Pausing the screen broadcasts to both widget providers. A
 * second test builds WidgetSelectSpinnerAdapter on its own to check that its item and drop-down
 * views show city names.
 */
package com.rentebex.world.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentebex.world.Fixture;
import com.rentebex.world.R;
import com.rentebex.world.Settings;
import com.rentebex.world.WidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Job 8, the widget cities, and job 11, the city names of WidgetSelectSpinnerAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSelectTest {

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void spinnerPicksMyCityAndListTicksWidgetCities() {
        long london = Fixture.addMyCity("London", "Europe/London");
        Fixture.addMyCity("Paris", "Europe/Paris");
        long tokyo = Fixture.addMyCity("Tokyo", "Asia/Tokyo");
        // Tokyo starts with its widget flag off, so only London's tick is toggled later.
        Fixture.db().updateWidgetChecked(tokyo, false);
        ActivityController<WidgetSelectActivity> controller =
                Robolectric.buildActivity(WidgetSelectActivity.class).setup();
        WidgetSelectActivity activity = controller.get();

        ((Spinner) activity.findViewById(R.id.widget_select_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = Fixture.db().fetchAllMyCities(Settings.SORT_BY_DEF_CITY, false);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals(tokyo, c.getLong(c.getColumnIndex("_id")));
        // Sorting by def city puts the chosen row first, with def_city set to 1.
        assertEquals(1, c.getInt(c.getColumnIndex("def_city")));
        c.close();

        ListView list = (ListView) activity.findViewById(R.id.widget_select_list);
        CheckedTextView row = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertEquals("London", row.getText().toString());
        assertTrue(row.isChecked());
        // The click toggles the flag. Rebinding with the same row as convertView must still show
        // it unchecked, so the state comes from the database and not from the view.
        row.performClick();
        assertFalse(row.isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(0, row, list)).isChecked());
        c = Fixture.db().fetchAllMyCities(Settings.SORT_BY_WIDGET, false);
        // After London's flag is cleared, the widget-sorted query returns two rows, and London is
        // not first among them.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertFalse(london == c.getLong(c.getColumnIndex("_id")));
        c.close();

        // Pausing the screen broadcasts to both widget providers.
        controller.pause();
        List<String> receivers = Fixture.broadcastReceivers();
        assertTrue(receivers.contains(WidgetProvider.class.getName()));
        assertTrue(receivers.contains(WidgetProviderExt.class.getName()));

        // back to the screen, the list shows the cities again
        controller.stop().restart().resume();
        row = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertEquals("London", row.getText().toString());
    }

    @Test
    public void spinnerAdapterShowsCityNames() {
        Fixture.addMyCity("London", "Europe/London");
        Fixture.addMyCity("Paris", "Europe/Paris");
        Spinner spinner = new Spinner(Fixture.app());
        // The adapter is built straight on a cursor sorted by widget setting. Position 1 is Paris
        // and drop-down position 0 is London, so both view paths bind the city name.
        WidgetSelectSpinnerAdapter adapter = new WidgetSelectSpinnerAdapter(Fixture.app(),
                android.R.layout.simple_spinner_item,
                Fixture.db().fetchAllMyCities(Settings.SORT_BY_WIDGET_SETTING, false));
        spinner.setAdapter(adapter);
        assertEquals(2, spinner.getCount());
        assertEquals("Paris", ((TextView) adapter.getView(1, null, spinner)).getText().toString());
        assertEquals("London", ((TextView) adapter.getDropDownView(0, null, spinner)).getText().toString());
    }

}
