/*
 * Runs the app against a real NTRIP caster started from a shell script on a free loopback port,
 * and in one test against a bare ServerSocket that answers like a caster. StartCaster launches the
 * script and keeps it in the caster field, and StopCaster runs after every test to kill the
 * script's process tree, so each test gets its own caster. Tests connect through a ';'-separated
 * key=value settings string, then wait on the screen, the stored preferences or the bytes arriving
 * on a socket.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Against the real NTRIP caster of Debian's rtklib (str2str), on loopback. */
public class CasterTest extends AppTest {

    /**
     * Stays null unless the test called StartCaster, so StopCaster has nothing to do in tests that
     * only open their own socket.
     */
    Process caster;

    // The start's caster (stubs/caster.sh): one stream TEST, user "user", password "pass".
    int StartCaster() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and closing the socket at once leaves
        // that port open for the script to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Discarding the output means nothing the caster prints can fill a pipe and block it.
        caster = new ProcessBuilder("sh", "stubs/caster.sh", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until the caster accepts a connection, at most 100 tries 50 ms apart, about 5
        // seconds; if it never answers, the port is returned anyway and the test fails on its own
        // asserts.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        return port;
    }

    @After
    public void StopCaster() {
        // str2str and its feeding loop run under the script's shell.
        if (caster != null) {
            // The descendants are destroyed first, because once the shell is gone they can no
            // longer be reached through its handle.
            caster.descendants().forEach(ProcessHandle::destroy);
            caster.destroy();
        }
    }

    @Test
    public void sourceTableIsStoredAndPickAMountPointListsItsStreams() throws Exception {
        Connect("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=" + StartCaster());
        // The picker starts only after the source table has arrived, so the test waits until any
        // activity has been started.
        Await(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PickAMountPoint.class.getName(), intent.getComponent().getClassName());
        assertTrue(Prefs().getString("ntripsourcetable", "").contains("STR;TEST;Test;RTCM 3"));

        PickAMountPoint pick = Robolectric.buildActivity(PickAMountPoint.class, intent).setup().get();
        // The list holds one row besides the TEST stream, and clicking position 1 picks TEST and
        // stores it as the stream.
        assertEquals(2, pick.listAdapter.getCount());
        pick.mainListView.performItemClick(null, 1, 1);
        assertEquals("TEST", Prefs().getString("ntripstream", ""));
    }

    @Test
    public void streamShowsProgressAndItsBytesReachTheReceiver() throws Exception {
        // The app connects to this socket as its TCP receiver, so the bytes it forwards from the
        // caster can be read here.
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connect("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=" + StartCaster()
                    + ";ntripstream=TEST;ntripusername=user;ntrippassword=pass;receiverconnection=tcp;receivertcpip=127.0.0.1;receivertcpport=" + receiver.getLocalPort());
            try (Socket link = receiver.accept()) {
                Await(() -> !Text(R.id.textBytes).isEmpty());
                assertEquals(View.VISIBLE, host.activity.findViewById(R.id.progressbar).getVisibility());
                // Only the digits of the counter are kept, so separators and units don't matter,
                // and the next wait needs the count to grow.
                long first = Long.parseLong(Text(R.id.textBytes).replaceAll("\\D", ""));
                Await(() -> Long.parseLong(Text(R.id.textBytes).replaceAll("\\D", "")) > first);
                // Without the timeout, a stream that stopped would block readNBytes forever; with
                // it, the read fails after 5 seconds.
                link.setSoTimeout(5000);
                assertEquals(300, link.getInputStream().readNBytes(300).length);
            }
        }
    }

    @Test
    public void wrongPasswordIsLoggedAndTheServiceEnds() throws Exception {
        Connect("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=" + StartCaster()
                + ";ntripstream=TEST;ntripusername=user;ntrippassword=wrong");
        // The stop line is logged after the refusal, so once it shows, the contains check below
        // can't race the log.
        Await(() -> Text(R.id.textLog).endsWith("Service stopped"));
        assertTrue(Text(R.id.textLog).contains("refused the stream TEST: HTTP/1.0 401 Unauthorized"));
        assertEquals("Connect", Text(R.id.btnService));
    }

    @Test
    public void manualPositionReachesTheCasterAsAValidGGA() throws Exception {
        // No caster runs here: the test reads the client's request itself and replies as a caster
        // would.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connect("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=" + listener.getLocalPort()
                    + ";ntripstream=TEST;ntripusername=user;ntrippassword=pass;ntriplocation=manual;ntriplatitude=-33.85;ntriplongitude=151.2");
            try (Socket link = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
                assertEquals("GET /TEST HTTP/1.0", in.readLine());
                assertTrue(in.readLine().startsWith("User-Agent: NTRIP"));
                // The header must match exactly the Basic credentials the app builds from the
                // username and password settings.
                assertEquals("Authorization: Basic dXNlcjpwYXNz", in.readLine());
                assertEquals("", in.readLine());
                // The client sends its position only after this status line.
                link.getOutputStream().write("ICY 200 OK\r\n".getBytes());
                String gga = in.readLine();
                // Latitude -33.85 is 33 degrees and 0.85 × 60 = 51 minutes, so 3351.000000,S;
                // longitude 151.2 is 151 degrees and 0.2 × 60 = 12 minutes, so 15112.000000,E; the
                // fix quality must be 1.
                assertTrue(gga, gga.matches("\\$GPGGA,\\d{6}\\.00,3351\\.000000,S,15112\\.000000,E,1,.*\\*[0-9A-F]{2}"));
                int sum = 0;
                // The NMEA checksum is the XOR of every character between '$' and '*', compared
                // with the two hex digits after '*'.
                for (char c : gga.substring(1, gga.indexOf('*')).toCharArray()) sum ^= c;
                assertEquals(Integer.parseInt(gga.substring(gga.indexOf('*') + 1), 16), sum);
            }
        }
    }
}
