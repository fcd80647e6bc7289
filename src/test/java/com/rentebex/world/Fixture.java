/*
 * Gives the tests a fresh app state and shared helpers. reset drops the TaskController and
 * DbAdapter singletons through reflection, so each test starts new ones. await waits until the
 * controller's worker thread has run every queued command, then runs the UI work it posted.
 * startWeatherServer and stopWeatherServer run a separate weather server process, and reset keeps
 * weather.url pointing at it while it runs. The view and broadcast helpers read what the app
 * showed or sent.
 */
package com.rentebex.world;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: fresh singletons, the weather stand-in of stubs/, and waiting for TaskController.
 */
public final class Fixture {

    /**
     * The running weather server process, or null. Later resets use it to decide which URL
     * weather.url gets.
     */
    private static Process sWeatherServer;

    /**
     * Statics outlive a test: each test gets a new TaskController and DbAdapter. Weather requests
     * go to a closed local port unless startWeatherServer points them at the stand-in.
     */
    public static void reset() throws Exception {
        Field tc = TaskController.class.getDeclaredField("sInst");
        tc.setAccessible(true);
        // Interrupts the old controller's worker thread before the singleton is cleared, so that
        // thread does not outlive the controller that owned it.
        if (tc.get(null) != null) {
            worker((TaskController) tc.get(null)).interrupt();
        }
        tc.set(null, null);
        Field db = DbAdapter.class.getDeclaredField("sInst");
        db.setAccessible(true);
        db.set(null, null);
        // While a server process runs, the URL that startWeatherServer set is kept, so a server
        // started once per class survives the reset that runs before each test.
        System.setProperty("weather.url", sWeatherServer == null
                ? "http://127.0.0.1:1/forecast" : System.getProperty("weather.url"));
    }

    public static TaskController controller() {
        return TaskController.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs job 1 as MoxiWorld does it: the city table from assets/cities.dat.
     */
    public static void loadCities() {
        controller().queueCheckDbUpdates();
        await();
    }

    public static DbAdapter db() {
        return DbAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    public static long addMyCity(String city, String timezone) {
        return db().addMyCity(city, "", timezone);
    }

    /**
     * The class names of the receivers that the app's broadcasts were sent to.
     */
    public static List<String> broadcastReceivers() {
        List<String> receivers = new ArrayList<String>();
        // Each recorded broadcast must name a component; an implicit broadcast would make
        // getComponent return null and throw here.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            receivers.add(broadcast.getComponent().getClassName());
        }
        return receivers;
    }

    /**
     * Waits until the worker has taken every queued command and waits for the next, then runs what
     * it posted to the main looper.
     */
    public static void await() {
        TaskController tc = controller();
        // Thirty-second limit. The AssertionError thrown on timeout is an Error, not an Exception,
        // so the catch below does not wrap it again.
        long end = System.currentTimeMillis() + 30000;
        try {
            // && binds tighter than ||, so the loop waits while commands are queued, or while a
            // live worker's stack does not show it blocked in LinkedBlockingQueue.take. A worker
            // that has died counts as idle once the queue is empty.
            while (!tc.mCommands.isEmpty() || worker(tc).isAlive()
                    && !Arrays.toString(worker(tc).getStackTrace()).contains("LinkedBlockingQueue.take")) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("TaskController still busy");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // This must come after the loop, because the worker may post to the main looper up to its
        // last command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private mThread field of the controller by reflection.
     */
    private static Thread worker(TaskController tc) throws Exception {
        Field thread = TaskController.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        return (Thread) thread.get(tc);
    }

    /**
     * Starts stubs/WeatherServer.java on a free loopback port, as the README runs it, and points
     * weather.url at it.
     */
    public static void startWeatherServer() throws Exception {
        // Starts the JDK's own java launcher on the source file, with port argument 0 and the data
        // file. Stderr is merged into stdout, so whatever the process prints first is the line
        // read below.
        sWeatherServer = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/WeatherServer.java", "0", "stubs/weather.dat").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(sWeatherServer.getInputStream())).readLine();
        System.setProperty("weather.url", "http://127.0.0.1:" + line.split(" ")[2] + "/forecast");
    }

    public static void stopWeatherServer() throws Exception {
        // Needs a server started before, or sWeatherServer is null and this throws. waitFor makes
        // sure the process has exited before the field is cleared, which lets the next reset go
        // back to the unreachable URL.
        sWeatherServer.destroy();
        sWeatherServer.waitFor();
        sWeatherServer = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String text(View view, int id) {
        // The view must hold a TextView at that id, or this throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
