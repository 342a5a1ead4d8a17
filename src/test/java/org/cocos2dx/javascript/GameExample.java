/*
 * Starts the game activity under Robolectric against a local ad server built from the folders
 * named by system properties, replays a text script and prints what each line caused. A line
 * either calls AppActivity.doCmdFormJS as the game's JS would, or acts on the ad dialog if one is
 * showing. report then waits for the main looper and ExecutorHolder.EXECUTOR to go quiet and
 * prints the JS scripts, the shown ad, started activities and tracker events produced since the
 * last report. The counters scripts and events persist across lines, so each report lists only new
 * items.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.xiaomi.analytics.Tracker;

import org.cocos2dx.javascript.service.Xiaomisdk.XiaomiSdkProxy;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import adserver.AdServerStub;

/**
 * Starts the game under Robolectric against the ad server stand-in and plays a script (see README):
 * mvn -q test -Dtest=GameExample -Dexample.ads=... -Dexample.media=... -Dexample.script=... [-Dexample.slot=...]
 * Each script line is "js CMD [ARG0 [ARG1]]" (a call of the game's JS into AppActivity.doCmdFormJS)
 * or one of the player's acts on the shown ad: "tap", "finish" (the video plays to its end), "close".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the first entry in Cocos2dxJavascriptJavaBridge.SCRIPTS not yet printed.
     */
    private int scripts;
    /**
     * Index of the first entry in Tracker.EVENTS not yet printed.
     */
    private int events;

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(new File(System.getProperty("example.ads")),
                new File(System.getProperty("example.media")));
        server.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String slot = System.getProperty("example.slot");
        if (slot != null) {
            // Overrides the proxy's reward slot id only when example.slot is given.
            TestSupport.set(XiaomiSdkProxy.GetInst(activity), "vRewardAdid", slot);
        }
        report("start");
        for (String line : Files.readAllLines(new File(System.getProperty("example.script")).toPath())) {
            // Padding with three spaces and splitting with limit -1 keeps trailing empties, so
            // words[1] to words[3] always exist: "js doDestroy" gives js, doDestroy, "", "", "".
            String[] words = (line.trim() + "   ").split(" ", -1);
            // Dialog state is read before acting, so tap, finish or close with no dialog showing
            // falls through to the "nothing to do" message.
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean shown = dialog != null && dialog.isShowing();
            if (words[0].equals("js")) {
                AppActivity.doCmdFormJS(words[1], words[2], words[3]);
            } else if (words[0].equals("tap") && shown) {
                TestSupport.find(dialog.getWindow().getDecorView(), VideoView.class).performClick();
            } else if (words[0].equals("finish") && shown) {
                VideoView video = TestSupport.find(dialog.getWindow().getDecorView(), VideoView.class);
                // Calls the completion listener directly, standing for the video reaching its end.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            } else if (words[0].equals("close") && shown) {
                TestSupport.find(dialog.getWindow().getDecorView(), Button.class).performClick();
            } else if (!line.trim().isEmpty()) {
                System.out.println("(nothing to do for: " + line + ")");
            }
            report(line);
        }
        server.stop();
    }

    /** Lets the main looper and background work settle, then prints what came of the line. */
    private void report(String line) throws Exception {
        int quiet = 0;
        // Stops after five idle checks in a row or after 200 rounds, about 4 s of sleeps,
        // whichever comes first.
        for (int i = 0; i < 200 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // Quiet means no executor task running or queued and nothing pending on the main
            // looper; any busy check resets the count.
            boolean idle = ExecutorHolder.EXECUTOR.getActiveCount() == 0 && ExecutorHolder.EXECUTOR.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
        System.out.println("> " + line);
        while (scripts < Cocos2dxJavascriptJavaBridge.SCRIPTS.size()) {
            System.out.println("  JS: " + Cocos2dxJavascriptJavaBridge.SCRIPTS.get(scripts++));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            VideoView video = TestSupport.find(dialog.getWindow().getDecorView(), VideoView.class);
            Button close = TestSupport.find(dialog.getWindow().getDecorView(), Button.class);
            System.out.println("  shown: ad video " + shadowOf(video).getVideoPath() + " [" + close.getText() + "]");
        }
        Intent intent;
        // Drains every activity started since the last report.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started: " + intent + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
        }
        if (AppActivity.activity.isFinishing()) {
            System.out.println("  the game activity is finishing");
        }
        while (events < Tracker.EVENTS.size()) {
            System.out.println("  report: " + Tracker.EVENTS.get(events++));
        }
    }
}
