/*
 * Calls each send method once and reads the records back from disk, matching them by type as these
 * assertions pair them: 10 for pages, 4 for events, 6 for stages, 7 for levels and 8 for payments.
 * Uploads are refused, so the files stay.
 */
package com.prilara.sdk;

import static com.prilara.sdk.TestServer.ofType;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void sendMethodsRecordTheirTypes() throws Exception {
        TestServer server = new TestServer(0L);
        server.uploadAnswer = "error";
        PrilaraManager manager = PrilaraManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), server.config());
        JSONObject param = new JSONObject().put("coins", 5);

        manager.sendPage("home", "shop");
        // The expected home>bag shows that an empty first argument is replaced by the earlier
        // first argument, home, not by the earlier page, shop.
        manager.sendPage("", "bag");
        manager.sendEvent("click", param);
        manager.sendStage("stage-1", "enter", param);
        manager.sendLevel("level-2", "win", param);
        manager.sendPay("stage-1", "level-2", "buy", param);

        JSONArray stored = TestServer.stored();
        // A set, because the files come back in no fixed order.
        Set<String> pages = new HashSet<>();
        for (JSONObject page : ofType(stored, 10)) {
            pages.add(page.getString("prePageId") + ">" + page.getString("pageId"));
        }
        assertEquals(new HashSet<>(Arrays.asList("home>shop", "home>bag")), pages);
        JSONObject event = ofType(stored, 4).get(0);
        assertEquals("click", event.getString("event"));
        assertEquals(5, event.getJSONObject("eventParam").getInt("coins"));
        // gameId is copied from the config into each record.
        assertEquals("game-1", event.getString("gameId"));
        assertEquals("stage-1", ofType(stored, 6).get(0).getString("pageId"));
        assertEquals("level-2", ofType(stored, 7).get(0).getString("levelId"));
        JSONObject pay = ofType(stored, 8).get(0);
        // Joining the three fields checks them in one assertion.
        assertEquals("stage-1>level-2>buy", pay.getString("pageId") + ">" + pay.getString("levelId") + ">" + pay.getString("event"));
    }
}
