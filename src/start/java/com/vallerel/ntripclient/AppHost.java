/*
 * Starts the app under Robolectric and acts as its host. Settings writes the given preferences,
 * and Launch prepares a service, sets up MainActivity and pumps once. Pump then drives the main
 * looper and turns the activity's recorded start and stop requests into calls on the
 * ServiceController. The run test reads its settings and duration from system properties, polls
 * the screen and log while the service's real threads run, prints every change, and saves a
 * screenshot at the end.
 */
package com.vallerel.ntripclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README). Robolectric is the app's host here; this class does the host's part and
 * no more: settings from the command line into the default SharedPreferences, MainActivity
 * launched, NTRIPService created when the activity starts it and its binder handed to the
 * activity's bindService, the service destroyed when the activity stops it. Tests join the app
 * the same way through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The application whose recorded service starts, stops and bindings Pump and PrepareService
     * read.
     */
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Replaced by a new controller after each stop, so the next start gets a fresh instance with
     * started false.
     */
    ServiceController<NTRIPService> service;

    /** Stores "key=value" pairs, separated by ';'; "true" and "false" as booleans. */
    public static void Settings(String pairs) {
        // commit writes synchronously, so the values are stored before MainActivity reads them.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pair : pairs.split(";")) {
            int eq = pair.indexOf('=');
            // Pieces without '=' are skipped, including the single empty piece that an empty
            // property gives. The key is trimmed but the value is not, and only the exact strings
            // "true" and "false" become booleans.
            if (eq < 0) continue;
            String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
            else editor.putString(key, value);
        }
        editor.commit();
    }

    public static AppHost Launch() {
        AppHost host = new AppHost();
        host.app = RuntimeEnvironment.getApplication();
        // Prepared before setup, because setup runs onCreate, onStart and onResume, where the
        // activity may already bind.
        host.PrepareService();
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.Pump();
        return host;
    }

    // A service ready for the next bindService; it starts when the activity starts it.
    void PrepareService() {
        service = Robolectric.buildService(NTRIPService.class).create();
        // Robolectric hands this binder to every bindService for the service's component, so the
        // activity talks to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NTRIPService.class), service.get().onBind(null));
    }

    /** Runs what is due on the main looper, and starts or stops the service as the activity asks. */
    public void Pump() {
        // The main looper's clock moves on too, so the screen is laid out and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Robolectric records a startForegroundService twice: each record goes to the same service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Calls onStartCommand with flags 0 and start ID 1. The looper is then run so the
            // messages the service posts are delivered.
            service.withIntent(started).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one stop record is taken per call. The old service is destroyed, which closes its
        // sockets, and a new one is made ready.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            PrepareService();
        }
    }

    public void Tap(int id) {
        activity.findViewById(id).performClick();
        // Pumping after the click runs whatever the click posted and any start or stop it
        // requested.
        Pump();
    }

    public void Screenshot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the window's size, so the window must already have been laid out by
        // Pump.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality value has no effect on PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    String Texts() {
        StringBuilder s = new StringBuilder();
        // The status views are joined with " | ", so one line shows the whole screen.
        for (int id : new int[]{R.id.textFix, R.id.textInfo1, R.id.textInfo2, R.id.textInfo3, R.id.textInfo4, R.id.textBytes}) {
            s.append(((TextView) activity.findViewById(id)).getText()).append(" | ");
        }
        return s.toString();
    }

    /** The start: -Dapp.settings="key=value;..." -Dapp.seconds=N */
    @Test
    public void run() throws Exception {
        Settings(System.getProperty("app.settings", ""));
        AppHost host = Launch();
        host.Tap(R.id.btnService);
        String texts = "", log = "";
        // Runs for 20 seconds unless app.seconds says otherwise.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.seconds", "20"));
        while (System.currentTimeMillis() < end) {
            host.Pump();
            String t = host.Texts(), l = ((TextView) host.activity.findViewById(R.id.textLog)).getText().toString();
            if (!t.equals(texts)) System.out.println("SCREEN " + (texts = t));
            // When the log has only grown, just the new tail is printed. When it was cut or
            // replaced, the whole text is printed.
            if (!l.equals(log)) System.out.println("LOG " + (l.startsWith(log) ? l.substring(log.length()) : l).trim());
            log = l;
            // The pause of 200 ms between polls leaves time for the service's threads to work.
            Thread.sleep(200);
        }
        host.Screenshot("target/screenshot.png");
        // The button reading "disconnect" means the service is still running, so it is tapped to
        // stop the service before the run ends.
        if (((Button) host.activity.findViewById(R.id.btnService)).getText().toString().equals(host.activity.getString(R.string.disconnect))) {
            host.Tap(R.id.btnService);
        }
        System.out.println("SCREEN " + host.Texts());
        System.out.println("Screenshot: target/screenshot.png");
    }
}
