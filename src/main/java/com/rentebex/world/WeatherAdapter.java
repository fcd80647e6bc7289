/*
 * Fetches one city's forecast over HTTP and turns the JSON reply into ContentValues for the
 * saved-cities table. Each value goes under its JSON key, numbers as long values and anything else
 * as its string form. Network and parse errors propagate to the caller.
 */
package com.rentebex.world;

import android.content.ContentValues;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Asks the weather service for a city's forecast. The service answers a JSON object whose keys
 * are the saved cities' weather columns (curr, brief0, day0..day5, icon0..icon5, high0..high5,
 * low0..low5), or 404 for a city it doesn't know.
 */
public class WeatherAdapter {

    /**
     * The service's address; the system property weather.url points the app at another one.
     */
    private static String getServiceUrl() {
        return System.getProperty("weather.url", MoxiWorld.HOMEPAGE_URL + "/forecast");
    }

    /**
     * Returns null when the service does not know the city.
     */
    public ContentValues queryWeatherFromLocationName(String locationName) throws Exception {
        // URLEncoder uses form encoding, so "New York" is sent as city=New+York.
        URL url = new URL(getServiceUrl() + "?city=" + URLEncoder.encode(locationName, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode sends the request. Other error statuses make getInputStream throw an
            // IOException, which reaches the caller.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Number) {
                    // Whole and fractional numbers are both stored as long, so 21.6 becomes 21.
                    values.put(key, ((Number) value).longValue());
                } else {
                    values.put(key, value.toString());
                }
            }
            return values;
        } finally {
            // Runs on every path, including the 404 return and any exception.
            conn.disconnect();
        }
    }

}
