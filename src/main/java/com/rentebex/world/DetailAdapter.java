/*
 * Binds one cursor row per city to a detail view, showing the city name, a brief text, the current
 * weather icon and temperature, today's high and low, up to five forecast day cells, a day or
 * night background, the local time and date in the city's time zone, and how long ago the forecast
 * was made. newView looks up the child views once, keeps them in a ListItemCache and stores it as
 * the view's tag; bindView reads that tag back, so it only works on views made by newView.
 * setTemperatureUnit chooses Fahrenheit (the default) or Celsius for views bound after it is
 * called. Any temperature whose magnitude, as read from the cursor, is 80 or more is shown as "?".
 */
package com.rentebex.world;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DetailAdapter extends ResourceCursorAdapter {

    public DetailAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
    }

    private static final String TAG = "DetailAdapter";

    /**
     * False means readings are passed through Utils.degreeC2F and labelled with the degree_f
     * string.
     */
    private boolean mCelsius = false;
    
    /**
     * Cursor column names: index 0 is the current day and indexes 1 to 5 are forecast days, so
     * each holds one more entry than the five forecast cells in ListItemCache; forecast cell i
     * reads column i+1.
     */
    private static final String [] keyDays = {
        "day0", "day1", "day2", "day3", "day4", "day5"
    };
    private static final String [] keyIcons = {
        "icon0", "icon1", "icon2", "icon3", "icon4", "icon5"
    };
    private static final String [] keyHighs = {
        "high0", "high1", "high2", "high3", "high4", "high5"
    };
    private static final String [] keyLows = {
        "low0", "low1", "low2", "low3", "low4", "low5"
    };

    /**
     * Per-view holder built in newView and reused on every bind of a recycled view. The char
     * buffers let the city and brief be copied out of the cursor without creating a String, and tz
     * and sdfDayInWeek are reset on every bind to the row's own time zone.
     */
    static final class ListItemCache {
        public TextView city;
        public TextView brief;
        public LinearLayout currTemp;
        public TextView currDate;
        public TextView currTime;
        public TextView currAmpm;
        public TextView currHighLow;
        public ImageView currImage;
        public ImageView currImageBg;
        public TextView forecastedDate;
        public ImageView[] icons = new ImageView[5];
        public TextView[] days = new TextView[5];
        public TextView[] highLows = new TextView[5];
        public TableLayout forecastTable;
        
        public CharArrayBuffer bufCity = new CharArrayBuffer(64);
        public CharArrayBuffer bufBrief = new CharArrayBuffer(64);
        /**
         * Emptied at the start of each bind, which then displays each part appended since its
         * recorded start offset.
         */
        public StringBuffer sb = new StringBuffer(64);
        public TimeZone tz = TimeZone.getDefault();
        /**
         * Abbreviated weekday pattern; its result is upper-cased before display.
         */
        public SimpleDateFormat sdfDayInWeek = new SimpleDateFormat("EEE");
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    /**
     * Only changes the flag; rows already on screen keep their text until they are bound again.
     */
    public void setTemperatureUnit(boolean celsius) {
        mCelsius = celsius;
    }

    /**
     * Any exception thrown while building or binding the row is logged under TAG, and null is
     * returned in place of a view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            v = super.getView(position, convertView, parent);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
        return v;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        // Cells such as currImageBg may be missing from a layout; bindView null-checks currImageBg
        // and the forecast cells before using them.
        View view = super.newView(context, c, parent);
        ListItemCache cache = new ListItemCache();
        cache.city = (TextView)view.findViewById(R.id.detail_city);
        cache.brief = (TextView)view.findViewById(R.id.detail_brief);
        cache.currTemp = (LinearLayout)view.findViewById(R.id.detail_curr_temp);
        cache.currDate = (TextView)view.findViewById(R.id.detail_curr_date);
        cache.currTime = (TextView)view.findViewById(R.id.detail_curr_time);
        cache.currAmpm = (TextView)view.findViewById(R.id.detail_curr_ampm);
        cache.currHighLow = (TextView)view.findViewById(R.id.detail_curr_high_low);
        cache.currImage = (ImageView)view.findViewById(R.id.detail_curr_image);
        cache.currImageBg = (ImageView)view.findViewById(R.id.detail_curr_image_bg);
        cache.forecastedDate = (TextView)view.findViewById(R.id.detail_date_forecasted);
        cache.days[0] = (TextView)view.findViewById(R.id.detail_day1);
        cache.days[1] = (TextView)view.findViewById(R.id.detail_day2);
        cache.days[2] = (TextView)view.findViewById(R.id.detail_day3);
        cache.days[3] = (TextView)view.findViewById(R.id.detail_day4);
        cache.days[4] = (TextView)view.findViewById(R.id.detail_day5);
        cache.icons[0] = (ImageView)view.findViewById(R.id.detail_icon1);
        cache.icons[1] = (ImageView)view.findViewById(R.id.detail_icon2);
        cache.icons[2] = (ImageView)view.findViewById(R.id.detail_icon3);
        cache.icons[3] = (ImageView)view.findViewById(R.id.detail_icon4);
        cache.icons[4] = (ImageView)view.findViewById(R.id.detail_icon5);
        cache.highLows[0] = (TextView)view.findViewById(R.id.detail_temp1);
        cache.highLows[1] = (TextView)view.findViewById(R.id.detail_temp2);
        cache.highLows[2] = (TextView)view.findViewById(R.id.detail_temp3);
        cache.highLows[3] = (TextView)view.findViewById(R.id.detail_temp4);
        cache.highLows[4] = (TextView)view.findViewById(R.id.detail_temp5);
        cache.forecastTable = (TableLayout)view.findViewById(R.id.forecast_table);
        view.setTag(cache);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ListItemCache cache = (ListItemCache)view.getTag();
        // Cleared so the offsets recorded below always count from zero for this row.
        cache.sb.setLength(0);
        long [] days = new long[keyDays.length];
        int [] icons = new int[keyIcons.length];
        int [] highs = new int[keyHighs.length];
        int [] lows = new int[keyLows.length];

        cursor.copyStringToBuffer(cursor.getColumnIndex("city"), cache.bufCity);
        cache.city.setText(cache.bufCity.data, 0, cache.bufCity.sizeCopied);

        cursor.copyStringToBuffer(cursor.getColumnIndex("brief0"), cache.bufBrief);
        cache.brief.setText(cache.bufBrief.data, 0, cache.bufBrief.sizeCopied);
        // Each row has its own zone, so the weekday formatter is moved to it before any forecast
        // date is formatted.
        cache.tz = Utils.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")), false);
        boolean daytime = Utils.isDaytime(cache.tz);
        cache.sdfDayInWeek.setTimeZone(cache.tz);

        // Temperature for current date
        days[0] = cursor.getLong(cursor.getColumnIndex(keyDays[0]));
        icons[0] = cursor.getInt(cursor.getColumnIndex(keyIcons[0]));
        highs[0] = cursor.getInt(cursor.getColumnIndex(keyHighs[0]));
        lows[0] = cursor.getInt(cursor.getColumnIndex(keyLows[0]));
        int curr = cursor.getInt(cursor.getColumnIndex("curr"));
        // Checked on the raw cursor values, before any Fahrenheit conversion, so the threshold
        // applies to the stored number.
        boolean invalid_high = Math.abs(highs[0]) >= 80;
        boolean invalid_low  = Math.abs(lows[0]) >= 80;
        boolean invalid_curr = Math.abs(curr) >= 80;
        String degreeUnit;
        if (!mCelsius) {
            degreeUnit = context.getString(R.string.degree_f);
            highs[0] = Utils.degreeC2F(highs[0]);
            lows[0] = Utils.degreeC2F(lows[0]);
            curr = Utils.degreeC2F(curr);
        } else {
            degreeUnit = context.getString(R.string.degree_c);
        }

        // Icons, highs and lows for next 5 days
        if (days[0] != 0) {
            // A recycled view may have been hidden below for a city never forecasted.
            cache.currTemp.setVisibility(View.VISIBLE);
            cache.currHighLow.setVisibility(View.VISIBLE);
            cache.forecastTable.setVisibility(View.VISIBLE);
            // icons has six entries and cache.days five, so i runs 0 to 4 and reads columns day1
            // to day5.
            for (int i = 0; i < icons.length && i < cache.days.length; i++) {
                days[i+1] = cursor.getLong(cursor.getColumnIndex(keyDays[i+1]));
                icons[i+1] = cursor.getInt(cursor.getColumnIndex(keyIcons[i+1]));
                highs[i+1] = cursor.getInt(cursor.getColumnIndex(keyHighs[i+1]));
                lows[i+1] = cursor.getInt(cursor.getColumnIndex(keyLows[i+1]));
                TextView tv;
                ImageView iv;
                TextView hl;
                tv = cache.days[i];
                iv = cache.icons[i];
                hl = cache.highLows[i];
                // A forecast cell is filled only when all three of its views exist and its day
                // column is nonzero.
                if (tv != null && iv != null && hl != null && days[i+1] != 0) {
                    Calendar c = Calendar.getInstance(cache.tz);
                    c.setTimeInMillis(days[i+1]);
                    // The timestamp is placed in a Calendar in the row's zone, so the weekday
                    // shown is the local one for that city.
                    tv.setText(cache.sdfDayInWeek.format(c.getTime()).toUpperCase());
                    // Forecast icons always pass true for the daytime argument, while the
                    // current-weather icon below follows the city's actual day or night.
                    iv.setImageDrawable(
                            context.getResources().getDrawable(
                                    Utils.getWeatherIconRid(3, true, icons[i+1])));
                    boolean invalid_day_high = Math.abs(highs[i+1]) >= 80;
                    boolean invalid_day_low = Math.abs(lows[i+1]) >= 80;
                    if (!mCelsius) {
                        highs[i+1] = Utils.degreeC2F(highs[i+1]);
                        lows[i+1] = Utils.degreeC2F(lows[i+1]);
                    }
                    // Each cell's text is the slice appended after this offset; for example, a
                    // high of 12 and a low of 5 in Celsius mode yield "12/5" followed by the
                    // degree unit.
                    int start = cache.sb.length();
                    cache.sb.append(invalid_day_high ? "?" : highs[i+1]);
                    cache.sb.append("/");
                    cache.sb.append(invalid_day_low ? "?" : lows[i+1]);
                    cache.sb.append(degreeUnit);
                    hl.setText(cache.sb.subSequence(start, cache.sb.length()));
                }
            }
            // Today's line carries no unit, for example "H:12 L:5", or "H:? L:5" when the high is
            // out of range.
            int start = cache.sb.length();
            cache.sb.append("H:");
            cache.sb.append(invalid_high ? "?" : highs[0]);
            cache.sb.append(" L:");
            cache.sb.append(invalid_low ? "?" : lows[0]);
            cache.currHighLow.setText(cache.sb.subSequence(start, cache.sb.length()));
            // An out-of-range current reading skips the temperature image update.
            if (!invalid_curr) {
                Utils.setTemperatureImage(cache.currTemp, curr, mCelsius);
            }
        } else {
            // Nothing is forecasted
            cache.currTemp.setVisibility(View.INVISIBLE);
            cache.currHighLow.setVisibility(View.INVISIBLE);
            cache.forecastTable.setVisibility(View.INVISIBLE);
        }
        
        // Day or night comes from Utils.isDaytime for the row's zone and picks both this
        // background and the variant of the current icon.
        if (daytime) {
            view.setBackgroundResource(R.color.detail_day_bg);
        } else {
            view.setBackgroundResource(R.color.detail_night_bg);
        }
        // icons[0] is read before the forecast check, so the current icon is set even when nothing
        // has been forecasted.
        cache.currImage.setImageDrawable(
                context.getResources().getDrawable(
                        Utils.getWeatherIconRid(1, daytime, icons[0])));
        if (cache.currImageBg != null) {
            cache.currImageBg.setImageDrawable(
                    context.getResources().getDrawable(
                            daytime ? R.drawable.detail_bg_day : R.drawable.detail_bg_night));
        }
        
        Date now = new Date();
        // Both formatters are built on every bind; the time pattern follows the system's 12- or
        // 24-hour setting.
        SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getSystemTimeFormat(context));
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        timeFormat.setTimeZone(cache.tz);
        dateFormat.setTimeZone(cache.tz);
        String time = timeFormat.format(now);
        // The text is split at the first space: "9:05 PM" becomes "9:05" and " PM", keeping the
        // leading space in the AM/PM view.
        int ampmIndex = time.indexOf(' ', 0);
        if (ampmIndex > 0) {
            cache.currTime.setText(time.substring(0, ampmIndex));
            cache.currAmpm.setText(time.substring(ampmIndex));
        } else {
            cache.currTime.setText(time);  // No AM/PM in 24H format
        }
        cache.currDate.setText(dateFormat.format(now));
        
        // Update forecasted time difference
        if (days[0] > 0) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            df.setTimeZone(cache.tz);
            // Whole minutes since the forecast time. For example, 125 minutes gives hours 2 and
            // minutes 5, which builds "2 hours 5 minutes", while 60 gives "1 hour".
            long diffInMinutes = (System.currentTimeMillis() - days[0]) / DateUtils.MINUTE_IN_MILLIS;
            if (diffInMinutes > 1) {
                int minutes = (int) (diffInMinutes % 60);
                int hours = (int) (diffInMinutes / 60);
                StringBuilder sb = new StringBuilder(32);
                if (hours > 0) {
                    sb.append(hours);
                    sb.append(" hour");
                    if (hours > 1) {
                        sb.append("s");
                    }
                }
                if (minutes > 0) {
                    if (hours > 0) {
                        sb.append(" ");
                    }
                    sb.append(minutes);
                    sb.append(" minute");
                    if (minutes > 1) {
                        sb.append("s");
                    }
                }
                cache.forecastedDate.setText(String.format(
                        context.getString(R.string.forecasted_fmt), sb.toString()));
            } else {
                // Reached for differences of one minute or less, including negative ones when the
                // forecast time is ahead of the clock.
                cache.forecastedDate.setText(context.getString(R.string.forecasted_just_now));
            }
        } else {
            cache.forecastedDate.setText(context.getString(R.string.never_forecasted));
        }
    }

}
