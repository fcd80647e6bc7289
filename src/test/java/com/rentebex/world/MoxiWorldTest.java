package com.rentebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the city database on first start, and MainView at once on later starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MoxiWorldTest {

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void firstStartLoadsCitiesThenLaterStartsOpenMainViewAtOnce() {
        MoxiWorld first = Robolectric.buildActivity(MoxiWorld.class).setup().get();
        Fixture.await();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.update_database_dialog_body),
                shadowOf(dialog).getMessage().toString());
        assertEquals(42, dialog.getMax());
        assertFalse(dialog.isShowing());
        assertEquals("20260801", Settings.getCityVersion(first));
        assertEquals(first.getString(R.string.update_database_completed),
                ShadowToast.getTextOfLatestToast());
        Cursor cities = DbAdapter.getInstance(first).fetchAllCities();
        assertEquals(42, cities.getCount());
        cities.close();
        assertMainViewStarted(first);

        MoxiWorld later = Robolectric.buildActivity(MoxiWorld.class).setup().get();
        assertMainViewStarted(later);
    }

    private static void assertMainViewStarted(MoxiWorld activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

}
