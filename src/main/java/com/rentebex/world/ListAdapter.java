/*
 * Binds each city row of a cursor to a compact grid cell showing the city name, a weather icon,
 * the local time and date, today's high and low, and the current temperature. newView builds a
 * ListItemCache, stores it as the view's tag and sizes the cell from the screen's density and
 * pixel size; bindView reuses that cache on every bind. Times are formatted in the row's own time
 * zone, and readings whose magnitude is 80 or more are shown as "?" or as the unknown-temperature
 * string.
 */
package com.rentebex.world;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ListAdapter extends ResourceCursorAdapter {

    // Indices into the row height table
    private static final int QVGA = 0;
    private static final int WQVGA = 1;
    private static final int FWQVGA = 2;
    private static final int HVGA = 3;
    private static final int WVGA = 4;
    private static final int FWVGA = 5;

    /**
     * Limits on heightPixels that choose among the row heights.
     */
    private static final int WQVGA_PIXEL = 400;
    private static final int WVGA_PIXEL = 800;

    /**
     * Holder reused by recycled views; sdf is reconfigured on each bind with the system patterns
     * and the row's zone.
     */
    static final class ListItemCache {
        public RelativeLayout rowLayout;
        public ImageView imageView;
        public TextView cityView;
        public TextView briefView;
        public TextView dateView;
        public TextView timeView;
        public TextView ampmView;
        public TextView tempHighLowView;
        public TextView tempCurrView;

        public CharArrayBuffer cityBuffer = new CharArrayBuffer(64);
        public StringBuffer sb = new StringBuffer(32);
        public SimpleDateFormat sdf;
        public TimeZone tz = TimeZone.getDefault();
    }

    /**
     * In portrait the cell takes half the width left after a 4 dp margin, and its height comes
     * from the table by density and pixel height; in landscape it takes a third of that width and
     * keeps its layout height. For example, a high-density screen with density 1.5 and 480 by 854
     * pixels gets a width of (480 - 6) / 2 = 237 and a height of 140 * 1.5 = 210.
     */
    private void setLayoutReSize(Context context, RelativeLayout rLayout) {
        final int portraitHeightDp[] = { 102, 130, 140, 116, 130, 140, 0 };
        int displayType = context.getResources().getDisplayMetrics().densityDpi;
        float displayDensity = context.getResources().getDisplayMetrics().density;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int scrollMargin = (int) (4 * displayDensity);
        ViewGroup.LayoutParams itemParams = rLayout.getLayoutParams();
        if (width < height) {
            itemParams.width = (width - scrollMargin) / 2;
            if (displayType == DisplayMetrics.DENSITY_HIGH) {
                if (height > WVGA_PIXEL)
                    itemParams.height = (int) (portraitHeightDp[FWVGA] * displayDensity);
                else
                    itemParams.height = (int) (portraitHeightDp[WVGA] * displayDensity);
            } else if (displayType == DisplayMetrics.DENSITY_LOW) {
                // Low density: below 400 pixels selects QVGA, above selects FWQVGA, and exactly
                // 400 selects WQVGA.
                if (height < WQVGA_PIXEL)
                    itemParams.height = (int) (portraitHeightDp[QVGA] * displayDensity);
                else if (height > WQVGA_PIXEL)
                    itemParams.height = (int) (portraitHeightDp[FWQVGA] * displayDensity);
                else
                    itemParams.height = (int) (portraitHeightDp[WQVGA] * displayDensity);
            } else { // other densities
                // Every density other than high and low: exactly 800 pixels selects WVGA.
                if (height < WVGA_PIXEL)
                    itemParams.height = (int) (portraitHeightDp[HVGA] * displayDensity);
                else if (height > WVGA_PIXEL)
                    itemParams.height = (int) (portraitHeightDp[FWVGA] * displayDensity);
                else
                    itemParams.height = (int) (portraitHeightDp[WVGA] * displayDensity);
            }
        } else {
            itemParams.width = (width - scrollMargin) / 3;
        }

        rLayout.setLayoutParams(itemParams);
    }

    private boolean mCelsius;

    public ListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
    }

    public void setTemperatureUnit(boolean celsius) {
        mCelsius = celsius;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ListItemCache cache = new ListItemCache();
        cache.rowLayout = (RelativeLayout) view.findViewById(R.id.rowlayout);
        cache.imageView = (ImageView)view.findViewById(R.id.list_icon);
        cache.cityView = (TextView)view.findViewById(R.id.city);
        cache.timeView = (TextView)view.findViewById(R.id.datetime_time);
        cache.dateView = (TextView)view.findViewById(R.id.datetime_date);
        cache.ampmView = (TextView)view.findViewById(R.id.datetime_ampm);
        cache.tempHighLowView = (TextView)view.findViewById(R.id.temp_highLow);
        cache.tempCurrView = (TextView)view.findViewById(R.id.temp_curr);
        cache.sdf = new SimpleDateFormat();

        // Sizing runs once, when the view is created; recycled views keep the size they were
        // given.
        setLayoutReSize(context, cache.rowLayout);

        view.setTag(cache);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ListItemCache cache = (ListItemCache)view.getTag();
        cache.tz = Utils.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")), false);

        cursor.copyStringToBuffer(cursor.getColumnIndex("city"), cache.cityBuffer);
        cache.cityView.setText(cache.cityBuffer.data, 0, cache.cityBuffer.sizeCopied);

        cache.imageView.setImageDrawable(
                context.getResources().getDrawable(
                        Utils.getWeatherIconRid(2,
                                Utils.isDaytime(cache.tz),
                                cursor.getInt(
                                        cursor.getColumnIndex("icon0")))));
        // Update date and time according to different locale
        cache.sdf.applyLocalizedPattern(
                Utils.getSystemTimeFormat(context) + ";" + Utils.getSystemDateFormat(context));
        cache.sdf.setTimeZone(cache.tz);
        String [] timeDate = cache.sdf.format(new Date()).split(";");
        // "9:05 PM" gives "9:05" and "PM"; the +1 drops the space, unlike the detail view.
        int ampmIndex = timeDate[0].indexOf(' ', 0);
        if (ampmIndex > 0) {
            cache.timeView.setText(timeDate[0].subSequence(0, ampmIndex));
            cache.ampmView.setText(timeDate[0].substring(ampmIndex + 1));
        } else {
            cache.timeView.setText(timeDate[0]);  // No AM/PM in 24H format
        }
        cache.dateView.setText(timeDate[1]);

        int curr = cursor.getInt(cursor.getColumnIndex("curr"));
        int low = cursor.getInt(cursor.getColumnIndex("low0"));
        int high = cursor.getInt(cursor.getColumnIndex("high0"));
        // Checked on the raw cursor values, before Fahrenheit conversion.
        boolean invalid_high = Math.abs(high) >= 80;
        boolean invalid_low  = Math.abs(low) >= 80;
        boolean invalid_curr = Math.abs(curr) >= 80;
        String degreeUnit;
        if (!mCelsius) {
            degreeUnit = context.getString(R.string.degree_f);
            curr = Utils.degreeC2F(curr);
            low = Utils.degreeC2F(low);
            high = Utils.degreeC2F(high);
        } else {
            degreeUnit = context.getString(R.string.degree_c);
        }

        // Both strings share one buffer, and each view is given only the part appended since its
        // start offset; for example "H:20/L:12", then "15" followed by the unit.
        cache.sb.setLength(0);
        int start = cache.sb.length();
        cache.sb.append("H:");
        cache.sb.append(invalid_high ? "?" : high);
        cache.sb.append("/L:");
        cache.sb.append(invalid_low ? "?" : low);
        cache.tempHighLowView.setText(cache.sb.substring(start));
        
        start = cache.sb.length();
        if (invalid_curr) {
            cache.sb.append(context.getString(R.string.unknown_temperature));
        } else {
            cache.sb.append(curr);
            cache.sb.append(degreeUnit);
        }
        cache.tempCurrView.setText(cache.sb.substring(start));
    }

}
