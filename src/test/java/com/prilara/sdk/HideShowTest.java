/*
 * Times a hide and show against the moment of init. At 6.5 s it hides the app and expects an
 * immediate type-11 upload with at least 5000 ms of duration, and no type-5 beat at the 10 s tick
 * while hidden. It then shows the app and expects a new session whose ID ends in _1, while the
 * init record keeps _0.
 */
package com.prilara.sdk;

import static com.prilara.sdk.TestServer.ofType;
import static com.prilara.sdk.TestServer.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HideShowTest {

    @Test
    public void hidePostsDurationAndPausesBeatsShowStartsNextSession() throws Exception {
        TestServer server = new TestServer(0L);
        server.uploadAnswer = "error";
        PrilaraManager manager = PrilaraManager.getInstance();
        long start = System.currentTimeMillis();
        manager.init(RuntimeEnvironment.getApplication(), server.config());
        // Sleeping until an absolute time after start keeps the checks aligned to the beat
        // schedule, however long init took.
        Thread.sleep(start + 6500 - System.currentTimeMillis());
        // Drops the batches of earlier upload passes, so the next poll returns the one the hide
        // sends.
        server.batches.clear();

        manager.processAppHide();
        JSONObject duration = server.batches.poll(5, TimeUnit.SECONDS).getJSONObject(0);
        assertEquals(11, duration.getInt("type"));
        assertTrue(duration.getLong("duration") >= 5000);
        int beats = ofType(stored(), 5).size();
        Thread.sleep(start + 12000 - System.currentTimeMillis());
        assertEquals("no beat at 10 s while hidden", beats, ofType(stored(), 5).size());

        manager.processAppShow();
        manager.sendEvent("back", new JSONObject());
        boolean shown = false;
        for (JSONObject beat : ofType(stored(), 5)) {
            // The show is expected to write a beat with serialNumber -1 in the new session.
            shown |= beat.getInt("serialNumber") == -1 && beat.getString("sessionId").endsWith("_1");
        }
        assertTrue(shown);
        assertTrue(ofType(stored(), 4).get(0).getString("sessionId").endsWith("_1"));
        assertTrue(ofType(stored(), 1).get(0).getString("sessionId").endsWith("_0"));
    }
}
