/*
 * Lets the user pick which saved cities the widget shows and which one is the user's own city. A
 * spinner lists all cities in the user's sort order from an in-memory list. Choosing an entry
 * clears the old default in the database, marks the chosen row as both default and widget-checked,
 * then reloads the spinner list and the checkbox list. The checkbox list is cursor-backed through
 * WidgetSelectListAdapter; it is queried again on resume and its cursor is closed on stop. Leaving
 * the screen broadcasts an update to both widget providers so they pick up the changes.
 */
package com.rentebex.world.widget;

import android.app.Activity;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.world.DbAdapter;
import com.rentebex.world.R;
import com.rentebex.world.Settings;
import com.rentebex.world.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class WidgetSelectActivity extends Activity {
    public static final String TAG = "WidgetSelectActivity";

    private DbAdapter mDbAdapter;

    private Spinner mMyCitySpinner;
    private ListView mList;
    private ListView mDefList;
    private SpinnerInnerAdapter mSpinnerAdapter;
    /**
     * Backing list for mSpinnerAdapter. It is allocated once in the constructor and only ever
     * cleared and refilled, never replaced.
     */
    private ArrayList<SpinnerItem> mCityList;
    private WidgetSelectListAdapter mAdapter;

    /**
     * The cursor currently given to mAdapter, kept here so onStop can close it.
     */
    private Cursor mCheckedCursor = null;

    public WidgetSelectActivity() {
        mCityList = new ArrayList<SpinnerItem>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView triggers onContentChanged, which binds mList and mMyCitySpinner. The
        // adapter setup below needs both, so this call must come first.
        setContentView(R.layout.widget_select_list);

        // Starts without a cursor. queryCheckedCities attaches one.
        mAdapter = new WidgetSelectListAdapter(this, R.layout.widget_select_list_item,
                null);

        mList.setAdapter(mAdapter);

        mSpinnerAdapter = new SpinnerInnerAdapter(
                this, android.R.layout.simple_spinner_item, mCityList);
        mSpinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mMyCitySpinner.setAdapter(mSpinnerAdapter);
        // Runs before mDbAdapter is set, which is fine because loadCitiesList fetches its own
        // DbAdapter instance.
        loadCitiesList();

        mDbAdapter = DbAdapter.getInstance(this);

        mMyCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int nPosition,
                    long nID) {
                int iMyCity = mMyCitySpinner.getSelectedItemPosition();
                SpinnerItem item = (SpinnerItem) mMyCitySpinner.getItemAtPosition(iMyCity);
                long rowID = item.mRowId;

                // first to clear
                mDbAdapter.updateClearDefCity();
                mDbAdapter.updateWidgetChecked(rowID, true);
                mDbAdapter.updateWidgetDefCity(rowID, true);
                mMyCitySpinner.setSelection(nPosition);

                Toast.makeText(getBaseContext(),
                        getString(R.string.mycity) + " : " + item.mCityName, Toast.LENGTH_SHORT).show();
                // Reloading refreshes each SpinnerItem's mbMyCity flag, and the checkbox list
                // picks up the new check mark.
                loadCitiesList();
                queryCheckedCities();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getBaseContext(), "NothingSelected", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs during setContentView. A layout missing either view fails here with a clear message
        // instead of a null pointer later.
        mList = (ListView) findViewById(R.id.widget_select_list);

        if (mList == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is widget_select_list");
        }

        mMyCitySpinner = (Spinner) findViewById(R.id.widget_select_spinner);
        if (mMyCitySpinner == null) {
            throw new RuntimeException(
                    "Your content must have a Spinner whose id attribute is widget_select_spinner");
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // onStop closed the list's cursor, so the list is queried again.
        queryCheckedCities();
        // Restores the spinner to the stored own city each time the screen returns.
        selectMyCity();
    }
    /**
     * Selects the first item flagged as own city. If no item is flagged, or the list is empty,
     * position 0 is requested.
     */
    void selectMyCity() {
        for (int i = 0; i < mMyCitySpinner.getCount(); i++) {
            SpinnerItem item = (SpinnerItem) mMyCitySpinner.getItemAtPosition(i);
            if (item.mbMyCity) {
                mMyCitySpinner.setSelection(i);
                return;
            }
        }
        mMyCitySpinner.setSelection(0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both providers refresh when the screen goes to the background, so changes made here show
        // without waiting for the next scheduled update.
        WidgetProvider.WidgetUpdate(this);
        WidgetProviderExt.WidgetUpdate(this);

    }


    /**
     * Swaps in a fresh cursor of cities ordered by the widget setting, ascending.
     * changeCursor(null) first releases the previous cursor. If the query throws, the list stays
     * empty and the error is only logged. With no DbAdapter the activity finishes.
     */
    private void queryCheckedCities() {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        final DbAdapter db = DbAdapter.getInstance(getApplication());
        if (db != null) {
            try {
                mCheckedCursor = db.fetchAllMyCities(Settings.SORT_BY_WIDGET_SETTING, false);
                if (mCheckedCursor != null) {
                    mAdapter.changeCursor(mCheckedCursor);
                }
            } catch (Exception e) {
                Log.w(TAG, "DbAdapter instance might be deleted:" + e.toString());
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "failed to getInstance of DB");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Setting the field to null keeps a later onStop from closing the same cursor twice.
        if (mCheckedCursor != null) {
            mCheckedCursor.close();
            mCheckedCursor = null;
        }
    }
    /**
     * Refills mCityList in place because the spinner adapter wraps that same list object. The
     * cursor is closed even if reading a row throws.
     */
    private void loadCitiesList() {
        SpinnerItem city_item = null;

        Cursor c = null;

        if (!mCityList.isEmpty()) {
            mCityList.clear();
        }
        DbAdapter db = DbAdapter.getInstance(getApplication());
        c = db.fetchAllMyCities(Settings.getSortField(this),
                Settings.isSortOrderDescending(this));

        if (c != null) {
            try {
                // An empty result leaves mCityList empty, and the spinner adapter then falls back
                // to its default views.
                if (c.moveToFirst()) {
                    do {
                        city_item = new SpinnerItem();

                        CharArrayBuffer cityBuffer = new CharArrayBuffer(64);
                        c.copyStringToBuffer(
                                c.getColumnIndex("city"), cityBuffer);
                        city_item.mCityName = String.copyValueOf(cityBuffer.data, 0,
                                cityBuffer.sizeCopied);

                        // Flags are stored as integers. Only 1 counts as true, so 0 or any other
                        // value reads as false.
                        int iMycity = c.getInt(c.getColumnIndex("def_city"));
                        city_item.mbMyCity = (iMycity == 1);

                        int iShowChecked = c.getInt(c.getColumnIndex("widget_checked"));
                        city_item.mbShowCheck = (iShowChecked == 1);
                        // _id is the row key that the DbAdapter update calls receive when this
                        // city is picked.
                        city_item.mRowId = c.getLong(c.getColumnIndex("_id"));
                        mCityList.add(city_item);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        mSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Spinner adapter over mCityList that shows only each city's name. It reuses recycled views
     * and caches the TextView in the view tag.
     */
    private class SpinnerInnerAdapter extends ArrayAdapter<SpinnerItem> {

        private LayoutInflater mInflater;

        public SpinnerInnerAdapter(Context context, int textViewResourceId,
                List<SpinnerItem> objects) {
            super(context, textViewResourceId, objects);
            // getSystemService here is the enclosing activity's method, since ArrayAdapter has
            // none.
            mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        }
        @Override
        public View getDropDownView(int pos, View cv, ViewGroup parent) {

            final View view;

            if (!isEmpty()) {
                // A recycled view is reused as is. A new view gets a SpinnerItemCache tag so later
                // binds skip findViewById.
                if (cv != null) {
                    view = cv;
                } else {
                    view = mInflater.inflate(
                            android.R.layout.simple_spinner_dropdown_item, parent, false);

                    SpinnerItemCache holder = new SpinnerItemCache();

                    holder.cityView = (TextView) view.findViewById(android.R.id.text1);
                    view.setTag(holder);
                }
                SpinnerItemCache holder = (SpinnerItemCache) view.getTag();
                SpinnerItem item = getItem(pos);

                holder.cityView.setText(item.mCityName);
            } else {
                // no cities: fall back to the default view
                view = super.getDropDownView(pos, cv, parent);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final View view;

            if (!isEmpty()) {
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(android.R.layout.simple_spinner_item,
                            parent, false);

                    SpinnerItemCache holder = new SpinnerItemCache();

                    holder.cityView = (TextView) view.findViewById(android.R.id.text1);

                    view.setTag(holder);
                }

                SpinnerItemCache holder = (SpinnerItemCache) view.getTag();
                SpinnerItem item = getItem(position);

                holder.cityView.setText(item.mCityName);

            } else {
                // no cities: fall back to the default view
                view = super.getView(position, convertView, parent);
            }

            return view;
        }

    }
    /**
     * One spinner row copied out of the cursor, so the spinner does not depend on a cursor staying
     * open.
     */
    static final class SpinnerItem {
        public String mCityName;
        public boolean mbMyCity;
        public boolean mbShowCheck;
        public long mRowId;
    }
    /**
     * View holder stored in each spinner row's tag.
     */
    static final class SpinnerItemCache {
        public TextView cityView;
    }


}
