/*
 * Checks that an empty gameId, an empty channelId and a null event name are only logged under the
 * PrilaraSDK tag that ShadowLog captures, and that nothing is recorded for them. The test edits
 * the same config object after init and expects later sends to see each change.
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Test
    public void emptyIdsAndNullEventAreLoggedNotRecorded() throws Exception {
        TestServer server = new TestServer(0L);
        // A refused upload leaves the files on disk, so stored() can still count them.
        server.uploadAnswer = "error";
        PrilaraConfig config = server.config();
        config.gameId = "";
        PrilaraManager manager = PrilaraManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), config);
        // With an empty gameId, init writes no type-1 record.
        assertEquals(0, ofType(stored(), 1).size());
        assertLogged("游戏ID 不可以为空");

        config.gameId = "game-1";
        config.channelId = "";
        manager.sendEvent("tap", new JSONObject());
        assertLogged("渠道ID 不可以为空");

        config.channelId = "channel-1";
        manager.sendEvent(null, new JSONObject());
        assertLogged("event 不可以为空");
        // Type 4 is the record sendEvent writes, as SendTest pairs them; only the last send, with
        // both IDs and an event name set, adds one.
        assertEquals(0, ofType(stored(), 4).size());
        manager.sendEvent("tap", new JSONObject());
        assertEquals(1, ofType(stored(), 4).size());
    }

    private static void assertLogged(String message) {
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrilaraSDK")) {
            // Any captured line that contains the message counts, in any order.
            found |= item.msg.contains(message);
        }
        assertTrue(message, found);
    }
}
