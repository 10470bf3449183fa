/*
 * With useOpen set, expects no upload in the 2 s after init. After setOpenId, it expects a batch
 * in which every record carries the open ID as userId and the device ID stored in preferences as
 * openId, the reverse of the names.
 */
package com.prilara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OpenModeTest {

    @Test
    public void openModeWaitsForOpenIdThenSendsItAsUserId() throws Exception {
        TestServer server = new TestServer(0L);
        PrilaraConfig config = server.config();
        config.useOpen = true;
        Context app = RuntimeEnvironment.getApplication();
        PrilaraManager manager = PrilaraManager.getInstance();
        manager.init(app, config);
        Thread.sleep(2000);
        assertTrue(server.batches.isEmpty());

        manager.setOpenId("player-7");
        JSONArray batch = server.batches.poll(5, TimeUnit.SECONDS);
        // Reads the ID that the library stored under prilara_userid; only its af- prefix is
        // checked.
        String deviceId = app.getSharedPreferences("prilara_sdk", Context.MODE_PRIVATE).getString("prilara_userid", "");
        assertTrue(deviceId.startsWith("af-"));
        for (int i = 0; i < batch.length(); i++) {
            assertEquals("player-7", batch.getJSONObject(i).getString("userId"));
            assertEquals(deviceId, batch.getJSONObject(i).getString("openId"));
        }
    }
}
