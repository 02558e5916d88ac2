/*
 * Starts MainActivity through AppBridge and checks both registrations: Biometric answers
 * isEnrolled with false on fresh preferences, and the bridge holds BlePeripheral under that id.
 */
package com.brisario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsJoinedToTheBridge() throws Exception {
        AppBridge app = new AppBridge();

        JSONObject reply = app.call("Biometric", "isEnrolled");
        assertTrue(reply.getBoolean("success"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("enrolled"));
        assertEquals("BlePeripheral", app.activity.getBridge().getPlugin("BlePeripheral").getId());
    }
}
