/*
 * Runs one background worker thread that takes named commands from a blocking queue and carries
 * them out in order. A command either loads the bundled city list into the database or fetches
 * weather for saved cities and writes it back. Other threads enqueue work through the Async
 * methods and queueCheckDbUpdates, which skip a command already waiting; all of them except the
 * by-id request also skip while a weather pass runs. Progress and completion go to every
 * registered TaskListener on the worker thread, and each weather pass ends by refreshing both
 * widget providers. A single instance is created lazily, and its thread starts in the constructor.
 */
package com.rentebex.world;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Process;
import android.util.Log;

import com.rentebex.world.widget.WidgetProviderExt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class TaskController implements Runnable {

    /**
     * Listeners come and go on the UI thread while the worker goes through them.
     */
    private CopyOnWriteArraySet<TaskListener> mListeners;
    private Thread mThread;
    /**
     * True for the whole of a weather pass in updateWeatherById and updateWeatherByCursor. It is
     * volatile so callers on other threads see it when deciding whether to queue.
     */
    private volatile boolean mUpdateInProgress;
    /**
     * Holds the fraction from the last successful row written by updateLocation, until the next
     * successful row replaces it.
     */
    private volatile float mUpdateProgress;
     /**
      * Unbounded queue, so add never blocks the caller, and take in run blocks the worker until
      * work arrives.
      */
     BlockingQueue<Command> mCommands;

    private static final String TAG = "TaskController";
    private static TaskController sInst = null;

    private Application mApp;

    private TaskController(Application app) {
        mListeners = new CopyOnWriteArraySet<TaskListener>();
        mThread = new Thread(this);
        mUpdateInProgress = false;
        mUpdateProgress = 0.00f;
        mCommands = new LinkedBlockingQueue<Command>();

        mApp = app;

        mThread.start();
    }

    /**
     * Only the Application passed on the first call is kept; later arguments are ignored.
     */
    public static TaskController getInstance(Application app) {
        if (sInst == null)
            sInst = new TaskController(app);
        return sInst;
    }

    public void addListener(TaskListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A command name plus an optional row id. The one-argument constructor sets rowId to -1, which
     * updateWeatherById treats as no row.
     */
    static public class Command {
        String command;
        long   rowId;
        public Command(String command) {
            this.command = command;
            rowId = -1;
        }
        public Command(String command, long rowId) {
            this.command = command;
            this.rowId = rowId;
        }

        /**
         * Matches on both name and rowId, which lets mCommands.contains spot duplicates. For
         * example, two updateWeatherById commands for row 7 are equal, while commands for rows 7
         * and 8 are not.
         */
        public boolean equals(Object o) {
            Command c1 = (Command)o;
            return (c1.command.equals(this.command) && c1.rowId == this.rowId);
        }

        public String toString() {
            return "Command: " + command + " : " + rowId;
        }
    }

    @Override
    public void run() {
        // Background priority keeps database loads and network fetches from competing with the UI
        // thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            Command command = null;
            try {
                // Blocks until a command arrives. An interrupt ends the loop and with it the
                // worker thread.
                command = mCommands.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.w(TAG, "thread returned");
                break;
            }
            if (command != null) {
                // A command whose name matches none of these four strings is taken from the queue
                // and dropped.
                if (command.command.equals("updateWeatherExpired")) {
                    updateWeatherExpired();
                } else if (command.command.equals("updateWeatherAll")) {
                    updateWeatherAll();
                } else if (command.command.equals("updateWeatherById")) {
                    updateWeatherById(command.rowId);
                } else if (command.command.equals("checkDbUpdates")) {
                    // IOException from reading the asset and AssertionFailedError from the
                    // line-count check are caught here, so the worker keeps taking commands.
                    try {
                        processDbUpdates();
                    } catch (IOException | AssertionFailedError e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isUpdateInProgress() {
        return mUpdateInProgress;
    }

    public float getCurrentUpdateRate() {
        return mUpdateProgress;
    }

    /**
     * The command is dropped if an equal one is already waiting or a weather pass is running.
     */
    public void queueCheckDbUpdates() {
        Command cmd = new Command("checkDbUpdates");
        if (!mCommands.contains(cmd)) {
            if (!mUpdateInProgress) {
                mCommands.add(cmd);
            }
        }
    }

    public void updateWeatherAllAsync() {
        Command cmd = new Command("updateWeatherAll");
        if (!mCommands.contains(cmd)) {
            if (!mUpdateInProgress) {
                mCommands.add(cmd);
            }
        }
    }

    public void updateWeatherExpiredAsync() {
        Command cmd = new Command("updateWeatherExpired");
        if (!mCommands.contains(cmd)) {
            if (!mUpdateInProgress) {
                mCommands.add(cmd);
            }
        }
    }

    /**
     * Unlike the other queue methods, this one ignores mUpdateInProgress, so a single-row refresh
     * requested during a pass runs after that pass.
     */
    public void updateWeatherByIdAsync(long rowId) {
        Command cmd = new Command("updateWeatherById", rowId);
        if (!mCommands.contains(cmd)) {
            mCommands.add(cmd);
        }
    }

 private void processDbUpdates() throws IOException {
        int idx;
        Log.i(TAG, "processDbUpdates");
        boolean oldVersionExists = DbAdapter.isExists(mApp.getApplicationContext());

        DbAdapter db = DbAdapter.getInstance(mApp);

        String  version = DbAdapter.getCityDataVersion(mApp.getApplicationContext());
        // If the stored version already equals the data version, nothing is loaded and no listener
        // event is sent.
        if (version.equals(Settings.getCityVersion(mApp.getApplicationContext())))
            return;

        InputStream dbStream = mApp.getAssets().open("cities.dat");
        BufferedReader reader = new BufferedReader(new InputStreamReader(dbStream), 128);

        // header line: the total line count starts at offset 9
        String csData = reader.readLine();
        // totalNum counts every line in the file, header included. A header whose text from offset
        // 9 is "1200" means 1199 data lines, which is why listeners get totalNum-1.
        int totalNum = Integer.parseInt(csData.substring(9));

        for (TaskListener l : mListeners) {
            l.updateCityStarted(totalNum-1);
        }

        // The delete runs before the transaction begins, so it is not undone if the load below
        // fails.
        db.deleteAllCities();

        int lineNum = 1;

        // All inserts share one transaction. If parsing throws, finally ends it without
        // setTransactionSuccessful, and the rows added in this loop are discarded.
        db.getWritableDatabase().beginTransaction();
        try {
            while (null != (csData = reader.readLine())) {
                lineNum++;

                // strip trailing comment
                idx = csData.indexOf('#');
                if (-1 != idx) {
                    csData = csData.substring(0, idx);
                }

                // line format: city, state, timezone
                idx = csData.indexOf(',');
                // Every line after the header must hold two commas before any '#'. For "A , B, C #
                // note", this yields "A", "B" and "C". With fewer than two commas, indexOf returns
                // -1 and substring throws.
                String city = csData.substring(0, idx).trim();
                int idx2 = csData.indexOf(',', idx+1);
                String state = csData.substring(idx+1, idx2).trim();
                String timezone = csData.substring(idx2+1).trim();

                // When addCity returns anything other than -1 and a database existed before this
                // call, updateMyCity is also called with the same city, state and timezone.
                if (-1 != db.addCity(city, state, timezone) && oldVersionExists) {
                    db.updateMyCity(city, state, timezone);
                }

                if ((lineNum % 20) == 0) {
                    for (TaskListener l : mListeners) {
                        l.updateCityProgressTick(lineNum);
                    }
                }

            }

            db.getWritableDatabase().setTransactionSuccessful();
        } finally {
            db.getWritableDatabase().endTransaction();
        }
        reader.close();
        dbStream.close();

        // Throws AssertionFailedError unless header plus data lines equals the header count. In
        // that case setCityVersion below is skipped, so the next check loads again.
        Assert.assertTrue(lineNum + " != " + totalNum, lineNum == totalNum);

        Settings.setCityVersion(mApp.getApplicationContext(), version);

        for (TaskListener l : mListeners) {
            l.updateCityCompleted();
        }
    }

    /**
     * Returns true only when the fetch gives values and updateWeather changes at least one row.
     * Only then does each listener get myCityUpdated followed by a progress tick, and
     * mUpdateProgress advance.
     */
    private boolean updateLocation(DbAdapter db, WeatherAdapter weatherAdapter, long rowId, String locationName, float progress) throws Exception {
        ContentValues weatherValues = weatherAdapter.queryWeatherFromLocationName(locationName);
        // update weather values to db
        if (weatherValues != null) {
            if (db.updateWeather(weatherValues, rowId) > 0) {
                // notify listeners
                for (TaskListener l : mListeners) {
                    l.myCityUpdated(rowId, locationName);
                    l.updateServiceProgressTick(progress);
                }
                mUpdateProgress = progress;
                return true;
            }
        }
        return false;
    }

    private boolean updateWeatherById(long rowId) {

        DbAdapter db = DbAdapter.getInstance(mApp);

        WeatherAdapter weatherAdapter = new WeatherAdapter();

        int success_counter = 0;

        // A rowId of -1 returns false without any listener events or widget refresh.
        if (rowId != -1) {
            for (TaskListener l : mListeners) {
                l.updateServiceStarted();
            }
            mUpdateInProgress = true;

            try {
                // A single row is the whole pass, so its progress is 1.
                if (updateLocation(db, weatherAdapter, rowId, db.getLocationName(rowId), 1)) {
                    ++success_counter;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (TaskListener l : mListeners) {
                l.updateServiceCompleted(success_counter);
            }

            // Widgets are refreshed and the in-progress flag cleared even when the fetch failed or
            // threw.
            WidgetProvider.WidgetUpdate(mApp.getApplicationContext());
            WidgetProviderExt.WidgetUpdate(mApp.getApplicationContext());
            mUpdateInProgress = false;
            return true;

        }
        return false;
    }

    private boolean updateWeatherByCursor(Cursor cursor) {

        DbAdapter db = DbAdapter.getInstance(mApp);

        WeatherAdapter weatherAdapter = new WeatherAdapter();

        int success_counter = 0;

        // moveToFirst is false for an empty cursor, so no rows means no listener events, no widget
        // refresh and a false result.
        if (cursor != null && cursor.moveToFirst()) {
            for (TaskListener l : mListeners) {
                l.updateServiceStarted();
            }
            mUpdateInProgress = true;
            do {
                try {
                    // Progress is the 1-based row position over the row count. With 4 rows, the
                    // third (position 2) reports 3/4 = 0.75, and the last reports 1.0. An
                    // exception on one row is printed and the loop moves on to the next.
                    if (updateLocation(db, weatherAdapter, cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("city")), (float)(1+cursor.getPosition())/cursor.getCount())) {
                        ++success_counter;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            for (TaskListener l : mListeners) {
                l.updateServiceCompleted(success_counter);
            }

            WidgetProvider.WidgetUpdate(mApp.getApplicationContext());
            WidgetProviderExt.WidgetUpdate(mApp.getApplicationContext());
            mUpdateInProgress = false;
            return true;

        }
        return false;
    }

    private void updateWeatherExpired() {
        DbAdapter db = DbAdapter.getInstance(mApp);
        // The cursor is closed here after the pass; updateWeatherByCursor does not close it.
        Cursor cursor = db.fetchUpdateRequiredMyCities();
        if (cursor != null) {
            updateWeatherByCursor(cursor);
            cursor.close();
        }

    }

    private void updateWeatherAll() {
        DbAdapter db = DbAdapter.getInstance(mApp);
        // Every saved city in ascending added-date order, so progress follows the order in which
        // cities were added.
        Cursor cursor = db.fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false);
        if (cursor != null) {
            updateWeatherByCursor(cursor);
            cursor.close();
        }

    }

}
