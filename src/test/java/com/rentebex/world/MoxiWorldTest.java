/*
 * Tests the start activity: on the first start, or when the saved city version differs from the
 * asset, it loads the city table under a progress dialog. It then saves the version, shows a toast
 * and hands over to MainView. When the version already matches, it opens MainView without loading.
 * Other tests check that a bad header leaves the version unsaved, that saved cities keep their row
 * id while taking fresh city data, and that the UiHandler progress dialog shows progress after a
 * spinner.
 */
package com.rentebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/**
 * Job 1: the city database on first start or a new cities.dat, and MainView at once after.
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

        // The loading dialog is dismissed by now, but it stays the latest dialog, so its message
        // and max can still be read.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.update_database_dialog_body),
                shadowOf(dialog).getMessage().toString());
        // The dialog's max matches the 42 rows the city table ends up with.
        assertEquals(42, dialog.getMax());
        assertFalse(dialog.isShowing());
        assertEquals("20260801", Settings.getCityVersion(first));
        assertEquals(first.getString(R.string.update_database_completed),
                ShadowToast.getTextOfLatestToast());
        Cursor cities = DbAdapter.getInstance(first).fetchAllCities();
        assertEquals(42, cities.getCount());
        cities.close();
        assertMainViewStarted(first);

        // The version was saved by the first start, so this start opens MainView with no wait.
        MoxiWorld later = Robolectric.buildActivity(MoxiWorld.class).setup().get();
        assertMainViewStarted(later);
    }

    @Test
    public void newCityDataVersionReloadsAndRefreshesSavedCities() {
        Fixture.loadCities();
        // The saved row gets a timezone the city table does not have, and the version is set older
        // than the asset's. The reload must then rewrite state and timezone from the table while
        // keeping the same _id.
        long rowId = Fixture.addMyCity("London", "UTC");
        Settings.setCityVersion(Fixture.app(), "20250101");

        MoxiWorld start = Robolectric.buildActivity(MoxiWorld.class).setup().get();
        Fixture.await();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("20260801", Settings.getCityVersion(start));
        Cursor c = DbAdapter.getInstance(start).fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false);
        c.moveToFirst();
        assertEquals(rowId, c.getLong(c.getColumnIndex("_id")));
        assertEquals("England", c.getString(c.getColumnIndex("state")));
        assertEquals("Europe/London", c.getString(c.getColumnIndex("timezone")));
        c.close();
        assertMainViewStarted(start);
    }

    @Test
    public void headerCountThatDoesNotMatchLeavesTheVersionUnsaved() throws Exception {
        // The array holds the bytes, so the lambda can see the replacement made later. thenAnswer
        // opens a new stream on each call, so every load reads the current bytes from the start.
        final byte[][] cities = { "20260801 5\nLondon, England, Europe/London\n".getBytes("UTF-8") };
        final AssetManager assets = mock(AssetManager.class);
        when(assets.open("cities.dat")).thenAnswer(i -> new ByteArrayInputStream(cities[0]));
        // Wraps the real application but returns the mocked AssetManager, so only cities.dat reads
        // go through the mock.
        Application app = new Application() {
            {
                attachBaseContext(Fixture.app());
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        TaskController.getInstance(app).queueCheckDbUpdates();
        Fixture.await();
        // With header count 5 and one city line, the load ends without saving a version.
        assertEquals("", Settings.getCityVersion(app));

        // the worker goes on, so the next start loads again
        cities[0] = "20260801 2\nLondon, England, Europe/London\n".getBytes("UTF-8");
        MoxiWorld next = Robolectric.buildActivity(MoxiWorld.class).setup().get();
        Fixture.await();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertMainViewStarted(next);
        assertEquals("20260801", Settings.getCityVersion(app));
    }

    @Test
    public void progressDialogAfterASpinnerShowsItsProgress() {
        // Showing a spinner, hiding it, then showing a determinate dialog must leave a dialog that
        // takes updates. The update is posted, so the looper is idled before progress is read.
        UiHandler handler = new UiHandler(Robolectric.buildActivity(Activity.class).setup().get());
        handler.showIndeterminateProgressDlg("Cities", "Wait");
        handler.hideProgressDlg();
        handler.showProgressDlg("Cities", "Loading", 42);
        handler.updateProgressDlg(20, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    private static void assertMainViewStarted(MoxiWorld activity) {
        // The next started activity must be MainView, and MoxiWorld must finish itself so it is
        // not left on the back stack.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

}
