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

import java.util.function.BooleanSupplier;

/** Helpers for the tests, which join the app through AppHost as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    AppHost host;

    // The running flag is static: a service a test leaves running is stopped here.
    @After
    public void StopService() {
        if (NTRIPService.isRunning()) host.service.destroy();
    }

    static SharedPreferences Prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String Text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /** Pumps the main looper until the condition holds, for 10 s at most. */
    void Await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.Pump();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out; log: " + Text(R.id.textLog), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A status message (3) as NTRIPService sends it. */
    void Status(String fix, double lat, double lon, float elev, double heading, double speed) throws Exception {
        Bundle b = new Bundle();
        b.putString("fix", fix);
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        b.putFloat("elev", elev);
        b.putDouble("heading", heading);
        b.putDouble("speed", speed);
        Message msg = Message.obtain(null, 3);
        msg.setData(b);
        host.activity.inMessenger.send(msg);
        host.Pump();
    }
}
