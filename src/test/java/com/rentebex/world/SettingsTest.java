/*
 * Tests the preferences screen built from Settings. It checks list summaries that follow the
 * chosen value, the sort field read back through Settings, the display interval that is enabled
 * only with more than one widget city, and the broadcasts to both widget providers when the
 * temperature unit changes. It also checks that the widget-city preference opens
 * WidgetSelectActivity.
 */
package com.rentebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.rentebex.world.widget.WidgetProviderExt;
import com.rentebex.world.widget.WidgetSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Job 7: the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void settingsShowEntriesRefreshWidgetsAndOpenWidgetCities() {
        Fixture.addMyCity("London", "Europe/London");
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        ListPreference sortBy = (ListPreference) settings.findPreference(Settings.PREF_SORT_BY);
        ListPreference interval = (ListPreference) settings.findPreference(Settings.PREF_WIDGET_DISPLAY_INTERVAL);
        // Summaries show the label of the current value; setting "2" changes the sort summary to
        // "Local time".
        assertEquals("Added date", sortBy.getSummary());
        assertEquals("10 seconds", interval.getSummary());
        sortBy.setValue("2");
        assertEquals("Local time", sortBy.getSummary());
        assertEquals(Settings.SORT_BY_LOCAL_TIME, Settings.getSortField(settings));

        // the interval matters only with more than one widget city
        assertFalse(interval.isEnabled());
        // The interval's enabled state is worked out again on pause and resume. Adding the second
        // city alone changes nothing until then.
        Fixture.addMyCity("Tokyo", "Asia/Tokyo");
        controller.pause().resume();
        assertTrue(interval.isEnabled());

        ((CheckBoxPreference) settings.findPreference(Settings.PREF_TEMP_UNIT)).setChecked(false);
        assertFalse(Settings.isCelsius(settings));
        List<String> receivers = Fixture.broadcastReceivers();
        assertTrue(receivers.contains(WidgetProvider.class.getName()));
        assertTrue(receivers.contains(WidgetProviderExt.class.getName()));

        Preference select = settings.findPreference(Settings.PREF_WIDGET_SELECT_CITY);
        // The click listener is called directly, so this tests the listener's Intent and not the
        // way the view delivers the click.
        select.getOnPreferenceClickListener().onPreferenceClick(select);
        assertEquals(WidgetSelectActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

}
