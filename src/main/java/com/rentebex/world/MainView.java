/*
 * Shows the saved cities two ways, as a grid and as a one-per-page gallery, both fed from the same
 * sorted query and swapped by a ViewSwitcher whose child index equals the view mode. Weather
 * updates run in TaskController. This activity registers a listener there, and its callbacks
 * arrive on the controller's thread and hand progress and re-query work to a UiHandler. View mode
 * and position are saved to preferences on pause and restored on create, while cursors and
 * temperature unit are reapplied on every resume so that changes made in settings show.
 */
package com.rentebex.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ViewSwitcher;

/**
 * The main screen: the saved cities in a grid (ListAdapter) and one city per page (DetailAdapter)
 * in a ViewSwitcher, with the menu to add a city, refresh the weather and open the settings.
 */
public class MainView extends Activity {

    private static final int VIEW_MODE_GRID = 0;
    private static final int VIEW_MODE_DETAIL = 1;

    static final int MENU_ADD_CITY = 1;
    static final int MENU_REFRESH = 2;
    static final int MENU_SETTINGS = 3;

    private ViewSwitcher mViewSwitcher;
    private GridView mGrid;
    private Gallery mGallery;
    private ListAdapter mListAdapter;
    private DetailAdapter mDetailAdapter;
    private UiHandler mHandler;
    private TaskListener mTaskListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which makes the window throw on a later request; it
        // enables the title-bar progress that UiHandler drives.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        mGrid = (GridView) findViewById(R.id.grid);
        mGallery = (Gallery) findViewById(R.id.gallery);
        // Both adapters start with no cursor; requery in onResume supplies them.
        mListAdapter = new ListAdapter(this, R.layout.list_item, null);
        mDetailAdapter = new DetailAdapter(this, R.layout.detail, null);
        mGrid.setAdapter(mListAdapter);
        mGallery.setAdapter(mDetailAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetail(position);
            }
        });
        mHandler = new UiHandler(this, mViewSwitcher);
        // Called on the TaskController thread; the views are changed through mHandler.
        mTaskListener = new TaskListener() {

            @Override
            public void updateServiceProgressTick(float progress) {
                mHandler.setProgress(progress);
            }

            @Override
            public void updateServiceCompleted(int nUpdated) {
                // Completion always fills the bar, whatever count of cities was updated.
                mHandler.setProgress(1);
            }

            @Override
            public void myCityUpdated(long rowId, String location) {
                // Posted so that the cursor swap and redraw happen on the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requery();
                        mHandler.refreshView();
                    }
                });
            }

        };
        // Paired with removeListener in onDestroy, so the controller stops calling into a finished
        // activity.
        TaskController.getInstance(getApplication()).addListener(mTaskListener);

        // The cursors come in onResume; the selection holds until then.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int position = sp.getInt(Settings.PREF_SAVED_POSITION, 0);
        mGrid.setSelection(position);
        // Child 1 of the switcher is the detail gallery, matching VIEW_MODE_DETAIL.
        if (sp.getInt(Settings.PREF_SAVED_VIEW_MODE, VIEW_MODE_GRID) == VIEW_MODE_DETAIL) {
            showDetail(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again, so changes made in Settings show on return.
        boolean celsius = Settings.isCelsius(this);
        mListAdapter.setTemperatureUnit(celsius);
        mDetailAdapter.setTemperatureUnit(celsius);
        // Sort field and order are read again on each resume, so a change made in Settings
        // reorders both views.
        requery();

        TaskController tc = TaskController.getInstance(getApplication());
        if (Settings.isAutomaticUpdates(this)) {
            tc.updateWeatherExpiredAsync();
        }
        // An update begun while the screen was away keeps running, and the bar is restored to its
        // current rate.
        if (tc.isUpdateInProgress()) {
            mHandler.setProgress(tc.getCurrentUpdateRate());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        int mode = mViewSwitcher.getDisplayedChild();
        // Detail mode saves the page shown; grid mode saves the first visible cell, which onCreate
        // restores with setSelection.
        int position = (mode == VIEW_MODE_DETAIL) ? mGallery.getSelectedItemPosition()
                : mGrid.getFirstVisiblePosition();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(Settings.PREF_SAVED_VIEW_MODE, mode)
                .putInt(Settings.PREF_SAVED_POSITION, position).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskController.getInstance(getApplication()).removeListener(mTaskListener);
        mListAdapter.changeCursor(null);
        mDetailAdapter.changeCursor(null);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the detail page for the grid, and only from the grid does it finish
        // the activity.
        if (mViewSwitcher.getDisplayedChild() == VIEW_MODE_DETAIL) {
            mViewSwitcher.setDisplayedChild(VIEW_MODE_GRID);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD_CITY, 0, R.string.add_city);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh);
        menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ADD_CITY:
            showAddCityDialog();
            return true;
        case MENU_REFRESH:
            TaskController.getInstance(getApplication()).updateWeatherAllAsync();
            return true;
        case MENU_SETTINGS:
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requery() {
        DbAdapter db = DbAdapter.getInstance(this);
        int sortBy = Settings.getSortField(this);
        boolean descending = Settings.isSortOrderDescending(this);
        // Two separate queries with the same order, one per adapter, so a grid position and a
        // gallery position name the same city.
        mListAdapter.changeCursor(db.fetchAllMyCities(sortBy, descending));
        mDetailAdapter.changeCursor(db.fetchAllMyCities(sortBy, descending));
    }

    private void showDetail(int position) {
        // The grid position is used as the gallery position, which holds because both cursors come
        // from the same query in requery.
        mGallery.setSelection(position);
        mViewSwitcher.setDisplayedChild(VIEW_MODE_DETAIL);
    }

    /**
     * Lists the city table; the picked city becomes a saved city and its weather is fetched.
     */
    private void showAddCityDialog() {
        final Cursor cities = DbAdapter.getInstance(this).fetchAllCities();
        // The activity manages this cursor's life, so the dialog needs no close call.
        startManagingCursor(cities);
        new AlertDialog.Builder(this).setTitle(R.string.add_city)
                .setCursor(cities, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the clicked row's position in the cursor, since the dialog
                        // lists the cursor row by row.
                        cities.moveToPosition(which);
                        long rowId = DbAdapter.getInstance(MainView.this).addMyCity(
                                cities.getString(cities.getColumnIndex("city")),
                                cities.getString(cities.getColumnIndex("state")),
                                cities.getString(cities.getColumnIndex("timezone")));
                        // Requeried before the forecast arrives, so the new city shows at once
                        // with unknown temperatures.
                        requery();
                        // rowId names the new saved row, so only that city is fetched.
                        TaskController.getInstance(getApplication()).updateWeatherByIdAsync(rowId);
                    }
                }, "city").show();
    }

}
