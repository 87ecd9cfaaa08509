/*
 * Serves as the base for the Robolectric tests. Each test launches the app through AppHost with
 * its own settings, feeds MainActivity the same status and log messages NTRIPService would send,
 * and pumps the main looper after every step so their effects show on screen. The dialog, click
 * and panel helpers act as a user would, and StopService ends any service a test left running.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Helpers for the tests, which join the app through AppHost as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    AppHost host;

    // The running flag is static: a service a test leaves running is stopped here.
    @After
    public void StopService() {
        // Destroying through the controller runs onDestroy, which closes the sockets, so no thread
        // outlives the test.
        if (NTRIPService.isRunning()) host.service.destroy();
    }

    static SharedPreferences Prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String Text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /** The settings stored, MainActivity launched and Connect tapped. */
    void Connect(String settings) {
        AppHost.Settings(settings);
        host = AppHost.Launch();
        host.Tap(R.id.btnService);
    }

    /** Pumps the main looper until the condition holds, for 10 s at most. */
    void Await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of wall time, during which the service's real threads keep running.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.Pump();
            if (condition.getAsBoolean()) return;
            // After the limit the test fails, and the message carries the log shown on screen.
            assertTrue("timed out; log: " + Text(R.id.textLog), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A status message (3) as NTRIPService sends it. */
    void Status(String fix, double lat, double lon, float elev, double heading, double speed) throws Exception {
        Bundle b = new Bundle();
        b.putString("fix", fix);
        b.putString("info1", "info " + fix);
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        b.putFloat("elev", elev);
        b.putDouble("heading", heading);
        b.putDouble("speed", speed);
        Message msg = Message.obtain(null, 3);
        msg.setData(b);
        // inMessenger delivers to MainActivity's handler, and the Pump that follows runs it. info2
        // to info4 are left out of the bundle.
        host.activity.inMessenger.send(msg);
        host.Pump();
    }

    /** A log line (6) as NTRIPService sends it. */
    void Log(String line) throws Exception {
        Message msg = Message.obtain(null, 6);
        // getData creates an empty Bundle when the message has none, so the line can be put
        // straight in.
        msg.getData().putString("logappend", line);
        host.activity.inMessenger.send(msg);
        host.Pump();
    }

    /** Presses a button of the dialog in front. */
    void Press(int button) {
        // The button is one of the DialogInterface button IDs, such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.Pump();
    }

    void LongClick(int id) {
        host.activity.findViewById(id).performLongClick();
        host.Pump();
    }

    /** The panel in view: the log, or one of the paid panels. */
    int Shown() {
        // The first view shown in this order is returned, and 0 when none is shown.
        for (int id : new int[]{R.id.RelativeLayoutLog, R.id.RelativeLayoutGradeControl, R.id.LinearLayoutTapeMeasure, R.id.RelativeLayoutGridNav, R.id.RelativeLayoutABLine}) {
            if (host.activity.findViewById(id).isShown()) return id;
        }
        return 0;
    }

    /** Opens the paid panels as the user would: paid, a status with an RTK fix at the A point, taps on the log. */
    void OpenPanel(String settings, int panel) throws Exception {
        AppHost.Settings(settings);
        host = AppHost.Launch();
        // Set directly, so the paid panels open without a purchase or unlock code.
        host.activity.mSubscribedToPremiumFeatures = true;
        // An RTK fix at latitude 45, longitude -93 and elevation 100 makes this position the A
        // point.
        Status("RTK", 45, -93, 100f, 0, 0);
        // Each tap on the panel in view moves to the next one. After at most 5 taps the loop
        // stops, even if the wanted panel never showed.
        for (int i = 0; i < 5 && Shown() != panel; i++) host.Tap(Shown());
    }

    /** Resumes the screen after settings changed, as on a return from the settings screen. */
    void Resume(String settings) {
        AppHost.Settings(settings);
        // Pausing and then resuming runs onPause and onResume, as a return from the settings
        // screen would.
        host.controller.pause().resume();
        host.Pump();
    }
}
