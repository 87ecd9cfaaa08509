/*
 * Checks the service lifecycle as seen from the screen: Connect starts and binds NTRIPService and
 * Disconnect stops it, and with no caster or receiver set the service stops by itself and the
 * button goes back to Connect.
 */
package com.vallerel.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

public class ServiceTest extends AppTest {

    @Test
    public void connectStartsAndBindsItAndDisconnectStopsIt() throws Exception {
        // The socket accepts but never answers, so the service is still connecting while the test
        // looks at it.
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connect("networkprotocol=ntripv1;ntripcasterip=127.0.0.1;ntripcasterport=" + caster.getLocalPort() + ";ntripstream=TEST");
            assertTrue(NTRIPService.isRunning());
            // A log line and the status the service sends.
            Await(() -> Text(R.id.textLog).contains("Connecting to the caster 127.0.0.1:" + caster.getLocalPort()));
            // No receiver is set, so the fix line reports that instead of a fix.
            assertEquals("No receiver", Text(R.id.textFix));
            assertEquals("Disconnect", Text(R.id.btnService));

            host.Tap(R.id.btnService);
            assertFalse(NTRIPService.isRunning());
            assertEquals("Connect", Text(R.id.btnService));
            assertEquals("Disconnected", Text(R.id.textFix));
        }
    }

    @Test
    public void withNothingToConnectToItEndsAndTheScreenReturnsToConnect() throws Exception {
        host = AppHost.Launch();
        // The default settings set neither a caster nor a receiver.
        host.Tap(R.id.btnService);
        Await(() -> Text(R.id.textLog).endsWith("Service stopped"));
        assertTrue(Text(R.id.textLog).contains("Nothing to connect to"));
        assertEquals("Connect", Text(R.id.btnService));
        assertFalse(NTRIPService.isRunning());
    }
}
