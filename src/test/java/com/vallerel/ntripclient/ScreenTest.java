package com.vallerel.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTest extends AppTest {

    @Test
    public void opensDisconnectedWithVersionAndConnect() {
        host = AppHost.Launch();
        assertEquals("Disconnected", Text(R.id.textFix));
        assertTrue(Text(R.id.textLog).startsWith("Version: 1.0"));
        assertEquals("Connect", Text(R.id.btnService));
    }
}
