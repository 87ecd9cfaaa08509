/*
 * Checks what MainActivity shows on its own: the first screen, the log's pause and trimming,
 * toggling the service log, coming back after recreation, and how display options change the
 * theme, window flags, info lines and options menu. Tests that start the service give it a
 * loopback ServerSocket that accepts but never answers, so the service stays busy connecting while
 * the screen is checked.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.net.InetAddress;
import java.net.ServerSocket;

public class ScreenTest extends AppTest {

    @Test
    public void opensDisconnectedWithVersionAndConnect() {
        host = AppHost.Launch();
        assertEquals("Disconnected", Text(R.id.textFix));
        assertTrue(Text(R.id.textLog).startsWith("Version: 1.0"));
        assertEquals("Connect", Text(R.id.btnService));
    }

    @Test
    public void logPausesOnLongClickAndIsTrimmedAtALineStart() throws Exception {
        host = AppHost.Launch();
        // The first long-click pauses logging, so "dropped" never reaches the log; the second
        // resumes it and adds a notice.
        LongClick(R.id.textLog);
        Log("dropped");
        assertTrue(Text(R.id.textLog).endsWith("Logging paused. Long-click again to resume."));
        LongClick(R.id.textLog);
        Log("kept");
        assertTrue(Text(R.id.textLog).endsWith("Logging resumed. Some log messages may be missing.\nkept"));

        // 100 lines of about 48 characters, well over the log's limit, so the oldest lines must be
        // cut.
        for (int i = 0; i < 100; i++) Log(String.format("line %03d of the log, long enough to fill it up", i));
        String log = Text(R.id.textLog);
        assertTrue(log.length() < 4100 && !log.contains("line 000"));
        assertTrue(log, log.startsWith("line ") && log.endsWith("line 099 of the log, long enough to fill it up"));
    }

    @Test
    public void tappingInfo1TogglesTheServiceLogWhileConnected() throws Exception {
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppHost.Settings("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripstream=TEST;ntripcasterport=" + caster.getLocalPort());
            host = AppHost.Launch();
            // The log is tapped once before connecting and once after, and only the tap made while
            // connected has to bring the service's note into the log.
            host.Tap(R.id.textInfo1);
            host.Tap(R.id.btnService);
            host.Tap(R.id.textInfo1);
            Await(() -> Text(R.id.textLog).contains("The log shows the receiver's NMEA sentences."));
        }
    }

    @Test
    public void stateComesBackAfterRecreationAndARunningServiceIsBoundAgain() throws Exception {
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            OpenPanel("PremiumEnableTapeMeasure=true", R.id.LinearLayoutTapeMeasure);
            Log("a line before rotation");
            // recreate builds a new activity, so the old reference is replaced before reading the
            // views.
            host.activity = host.controller.recreate().get();
            assertEquals("RTK", Text(R.id.textFix));
            assertEquals("info RTK", Text(R.id.textInfo1));
            assertTrue(Text(R.id.textLog).endsWith("a line before rotation"));
            assertEquals(R.id.LinearLayoutTapeMeasure, Shown());

            AppHost.Settings("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripstream=TEST;ntripcasterport=" + caster.getLocalPort());
            host.Tap(R.id.btnService);
            // A fresh activity must bind again to the service that is still running and show its
            // log and the Disconnect button.
            host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Await(() -> Text(R.id.textLog).contains("Connecting to the caster"));
            assertEquals("Disconnect", Text(R.id.btnService));
        }
    }

    @Test
    public void optionsChangeTheThemeScreenInfoAndMenu() throws Exception {
        AppHost.Settings("backgroundcolor=white;keepscreenon=true;showinfo3and4=true;receiverconnection=tcp");
        host = AppHost.Launch();
        assertEquals(R.style.Theme_White, host.activity.getThemeResId());
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.textInfo3).getVisibility());
        Resume("receiverconnection=none");
        assertEquals(View.GONE, host.activity.findViewById(R.id.textInfo4).getVisibility());

        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        host.activity.onPrepareOptionsMenu(menu);
        // Menu item 1 appears only once a source table has been stored.
        assertNull(menu.findItem(1));
        AppHost.Settings("ntripsourcetable=SOURCETABLE 200 OK\nSTR;TEST;\nENDSOURCETABLE");
        host.activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(1));

        host.Tap(R.id.MountpointsIcon);
        assertEquals(PickAMountPoint.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        // The white background leaves BackgroundIsDark false.
        assertFalse(host.activity.BackgroundIsDark);
    }
}
