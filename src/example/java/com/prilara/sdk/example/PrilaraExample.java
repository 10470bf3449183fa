/*
 * Drives the library the way a game would: it configures and initialises the manager singleton,
 * records one event of each kind, hides and then shows the app, and finally lists the event files
 * still waiting on disk. It needs a server listening at prilara.baseUrl, such as the one in
 * stubs/LoggerServer.java. Files that the server accepted are deleted, so the printed list shows
 * what is still unsent.
 */
package com.prilara.sdk.example;

import android.content.Context;

import com.prilara.sdk.PrilaraConfig;
import com.prilara.sdk.PrilaraManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * What a game does with the library, run under Robolectric as the Android host:
 * mvn -B test -Pexample -Dprilara.baseUrl=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class PrilaraExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the PrilaraSDK lines that useLogger
        // enables appear in the run.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        PrilaraConfig config = new PrilaraConfig();
        config.gameId = "demo-game";
        config.channelId = "demo-channel";
        config.baseUrl = System.getProperty("prilara.baseUrl", "http://127.0.0.1:8080");
        config.useLogger = true;
        PrilaraManager prilara = PrilaraManager.getInstance();
        prilara.init(context, config);

        prilara.sendPage("root", "home");
        prilara.sendEvent("click_start", new JSONObject().put("button", "start"));
        prilara.sendStage("stage-1", "stage_enter", new JSONObject());
        prilara.sendLevel("level-1", "level_win", new JSONObject().put("stars", 3));
        prilara.sendPay("stage-1", "level-1", "buy_coins", new JSONObject().put("price", 0.99));

        Thread.sleep(2000);
        prilara.processAppHide();
        prilara.processAppShow();

        // The upload passes at 3 s and 5 s send what is left.
        Thread.sleep(4000);
        // Each file here holds one recorded event, in the same folder that TestServer.stored
        // reads.
        String[] left = new File(context.getFilesDir(), "prilara/logs").list();
        System.out.println("Event files left: " + left.length);
        for (String name : left) {
            System.out.println("  " + name);
        }
    }
}
