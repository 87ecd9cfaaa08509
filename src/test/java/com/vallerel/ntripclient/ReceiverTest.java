/*
 * Feeds NMEA sentences to the app over a loopback TCP socket or a shadowed Bluetooth socket, then
 * checks the fix, position, heading and speed it shows. Every path uses the same RMC and GGA pair,
 * so AssertPosition serves them all. BAD_RMC and GGA2 check that a sentence failing its checksum
 * is dropped while a valid one after it is still taken. The permission tests check the request
 * codes the app uses when location or storage access is missing.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class ReceiverTest extends AppTest {

    /**
     * The sentence gives a speed of 10.0 knots and a course of 84.4, and the W hemisphere makes
     * the longitude negative.
     */
    static final String RMC = "$GPRMC,123519.00,A,3351.000000,S,15112.000000,W,10.0,84.4,230394,003.1,W*4E\r\n";
    /**
     * Fix quality 4 is shown as RTK, with 12 satellites and a height of 45.500 m.
     */
    static final String GGA = "$GPGGA,123519.00,3351.000000,S,15112.000000,W,4,12,0.8,45.500,M,46.9,M,1.0,0000*72\r\n";
    /**
     * The time and satellite count change as a pair with the same XOR ('1'^'9'^'1'^'2' and
     * '2'^'0'^'0'^'9' are both 0x0B), so *72 still matches and this sentence is valid.
     */
    static final String GGA2 = "$GPGGA,123520.00,3351.000000,S,15112.000000,W,4,09,0.8,45.500,M,46.9,M,1.0,0000*72\r\n";
    /**
     * The changed time and speed of 50.0 no longer match the *4E checksum, so this sentence must
     * be rejected.
     */
    static final String BAD_RMC = "$GPRMC,123520.00,A,3351.000000,S,15112.000000,W,50.0,84.4,230394,003.1,W*4E\r\n";
    static final String MAC = "00:11:22:33:44:55";

    void AssertPosition() {
        assertEquals("RTK", Text(R.id.textFix));
        assertEquals(-33.85, host.activity.CurrentLatitude, 1e-9);
        assertEquals(-151.2, host.activity.CurrentLongitude, 1e-9);
        assertEquals(45.5f, host.activity.CurrentElevation, 1e-4);
        assertEquals(84.4, host.activity.CurrentVehicleHeading, 1e-9);
        // 10 knots × 1.852 = 18.52 km/h; had BAD_RMC been accepted, its 50 knots would have
        // replaced this speed.
        assertEquals(18.52, host.activity.CurrentSpeed, 1e-9);
    }

    @Test
    public void tcpReceiverGivesStatusAndABadChecksumChangesNothing() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connect("receiverconnection=tcp;receivertcpip=127.0.0.1;receivertcpport=" + receiver.getLocalPort());
            try (Socket link = receiver.accept()) {
                link.getOutputStream().write((RMC + GGA + BAD_RMC + GGA2).getBytes());
                // GGA2 follows BAD_RMC on the stream, so once its 09 satellites show, BAD_RMC has
                // already been read.
                Await(() -> Text(R.id.textInfo2).contains("Satellites: 09"));
                AssertPosition();
            }
        }
    }

    @Test
    public void bluetoothReceiverGivesStatus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.Settings("receiverconnection=bluetooth;bluetoothmac=" + MAC);
        // The socket is created before launch so the test holds the shadow whose input stream the
        // app will read.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(NTRIPService.SERIAL_PORT_UUID);
        host = AppHost.Launch();
        host.Tap(R.id.btnService);
        shadowOf(socket).getInputStreamFeeder().write((RMC + GGA).getBytes());
        Await(() -> Text(R.id.textFix).equals("RTK"));
        AssertPosition();
    }

    @Test
    public void bluetoothWithoutLocationPermissionAsksForIt() throws Exception {
        Connect("receiverconnection=bluetooth;bluetoothmac=" + MAC);
        Await(() -> Text(R.id.textLog).endsWith("Service stopped"));
        // 901 is the code the app asks for location access with, and the service stops without it.
        assertEquals(901, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void saveNmeaAsksForStorageOrSavesTheSentences() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connect("savenmea=true;receiverconnection=tcp;receivertcpip=127.0.0.1;receivertcpport=" + receiver.getLocalPort());
            try (Socket link = receiver.accept()) {
                // Without storage access, the app asks for it instead of saving.
                Await(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
                assertEquals(902, shadowOf(host.activity).getLastRequestedPermission().requestCode);
            }
            // The receiver closing ends the service.
            Await(() -> Text(R.id.btnService).equals("Connect"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.Tap(R.id.btnService);
            try (Socket link = receiver.accept()) {
                link.getOutputStream().write((RMC + GGA).getBytes());
                Await(() -> Text(R.id.textFix).equals("RTK"));
            }
            // There must be exactly one .nmea file, holding the sentences exactly as received,
            // line endings included.
            File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".nmea"));
            assertEquals(1, files.length);
            assertEquals(RMC + GGA, new String(Files.readAllBytes(files[0].toPath())));
        }
    }
}
