/*
 * Stateless helpers shared by the views. They turn a city's time zone into local day or night and
 * into clock text patterns, convert Celsius for display, and map condition codes and temperatures
 * to drawables. setTemperatureImage builds a temperature from one image per character and rebuilds
 * the row on each call.
 */
package com.rentebex.world;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time zones, day and night, units, the time and date patterns, and the weather and temperature
 * images.
 */
public class Utils {

    /**
     * Weather condition codes of the weather service (icon0..icon5).
     */
    public static final int WEATHER_CLEAR = 1;
    public static final int WEATHER_CLOUDY = 2;
    public static final int WEATHER_RAIN = 3;
    public static final int WEATHER_SNOW = 4;

    /**
     * Indexed by digit value, so DIGITS[7] is temp_7.
     */
    private static final int[] DIGITS = {
        R.drawable.temp_0, R.drawable.temp_1, R.drawable.temp_2, R.drawable.temp_3,
        R.drawable.temp_4, R.drawable.temp_5, R.drawable.temp_6, R.drawable.temp_7,
        R.drawable.temp_8, R.drawable.temp_9
    };

    /**
     * id is a Java time zone id, as cities.dat holds. systemDefault gives the device's own zone.
     */
    public static TimeZone getTimeZone(String id, boolean systemDefault) {
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise rather than
        // failing.
        return systemDefault ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /**
     * Day is from 6:00 to 18:00 local time.
     */
    public static boolean isDaytime(TimeZone tz) {
        int hour = Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY);
        // The range is half-open: 5:59 and 18:00 are night, 6:00 and 17:59 are day.
        return hour >= 6 && hour < 18;
    }

    public static int degreeC2F(int celsius) {
        // celsius * 9 is integer math before the float division by 5f. Example: 21 gives 189 / 5 =
        // 37.8, plus 32 is 69.8, which rounds to 70; -7 gives 19.4, which rounds to 19.
        return Math.round(celsius * 9 / 5f + 32);
    }

    /**
     * The settings' time display, or else the system's 24-hour clock.
     */
    public static boolean isSystem24HourMode(Context context) {
        return Settings.isTimeDisplayMilitary(context)
                || android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * In 12-hour mode AM/PM follows a space, where the callers split the text.
     */
    public static String getSystemTimeFormat(Context context) {
        // Example: noon reads "12:00 PM" in 12-hour mode and "12:00" in 24-hour mode.
        return isSystem24HourMode(context) ? "HH:mm" : "h:mm a";
    }

    public static String getSystemDateFormat(Context context) {
        // Returns the pattern text rather than a formatted date, so callers can build their own
        // formatter in a chosen zone.
        return ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toPattern();
    }

    /**
     * One image per condition, for every size (the layouts size them); clear has a night image.
     */
    public static int getWeatherIconRid(int size, boolean daytime, int icon) {
        switch (icon) {
        case WEATHER_CLEAR:
            return daytime ? R.drawable.weather_clear : R.drawable.weather_clear_night;
        case WEATHER_CLOUDY:
            return R.drawable.weather_cloudy;
        case WEATHER_RAIN:
            return R.drawable.weather_rain;
        case WEATHER_SNOW:
            return R.drawable.weather_snow;
        default:
            // Any other code, including the 0 held by a row with no forecast, shows the unknown
            // image.
            return R.drawable.weather_unknown;
        }
    }

    /**
     * Shows temp as a row of images: a minus below zero, the digits and the unit.
     */
    public static void setTemperatureImage(LinearLayout layout, int temp, boolean celsius) {
        // Cleared first, so binding a reused view replaces its images rather than appending to
        // them.
        layout.removeAllViews();
        if (temp < 0) {
            addImage(layout, R.drawable.temp_minus);
        }
        // Digits come from the absolute value, so -7 yields minus, 7, then the unit image.
        for (char digit : Integer.toString(Math.abs(temp)).toCharArray()) {
            addImage(layout, DIGITS[digit - '0']);
        }
        addImage(layout, celsius ? R.drawable.temp_degree_c : R.drawable.temp_degree_f);
    }

    private static void addImage(LinearLayout layout, int rid) {
        ImageView image = new ImageView(layout.getContext());
        image.setImageResource(rid);
        layout.addView(image);
    }

}
