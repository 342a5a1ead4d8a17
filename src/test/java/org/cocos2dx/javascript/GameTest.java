/*
 * Drives the game's Java side through AppActivity.doCmdFormJS and checks the scripts it sends back
 * in Cocos2dxJavascriptJavaBridge.SCRIPTS, along with the ad dialog, requests reaching the local
 * ad server and tracker events. Each test gets a fresh AppActivity and a server holding one reward
 * ad for slot reward-1, which setUp writes into the proxy's vRewardAdid. Private proxy fields are
 * read and set by name through TestSupport.get and set, so the tests depend on those field names.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.Button;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;

import org.cocos2dx.javascript.service.Xiaomisdk.XiaomiSdkProxy;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/**
 * The game's Java side as its JS drives it: AppActivity.doCmdFormJS in, JS scripts out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * One ad for slot reward-1, with its video on the media host and an H5 page that a tap opens.
     */
    private static final String ADS = "{\"reward-1\":[{\"id\":1,\"videoUrl\":\"http://media.adserver.example/ad.mp4\","
            + "\"h5Url\":\"http://h5.example/game\"}]}";

    private AdServerStub server;
    private AppActivity activity;
    private XiaomiSdkProxy proxy;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer(ADS, "ad.mp4");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        proxy = XiaomiSdkProxy.GetInst(activity);
        TestSupport.set(proxy, "vRewardAdid", "reward-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * settle after each command so its background and main-thread effects are done before the next
     * assertion.
     */
    private void js(String cmd, String arg0, String arg1) throws Exception {
        AppActivity.doCmdFormJS(cmd, arg0, arg1);
        TestSupport.settle();
    }

    /**
     * The wait ends once the proxy marks the ad ready or any script reaches JS, so error paths end
     * it too instead of timing out.
     */
    private void preload() throws Exception {
        js("doShowAdCmd", "RewardPreLoad", "reward");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Boolean) TestSupport.get(proxy, "rewardAdReady") || !Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty();
            }
        });
    }

    /**
     * Fails with an index error if no script has been sent yet.
     */
    private String lastScript() {
        return Cocos2dxJavascriptJavaBridge.SCRIPTS.get(Cocos2dxJavascriptJavaBridge.SCRIPTS.size() - 1);
    }

    /**
     * Preloads first, because showing before the ad is ready fails, as
     * showBeforeReadyFailsAndLoads checks.
     */
    private Dialog showReadyAd() throws Exception {
        preload();
        js("doShowAdCmd", "Reward", "reward");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void theAppStartsTheSdksAndTheActivityAsksForPermissions() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NCWApplication);
        assertEquals(RuntimeEnvironment.getApplication(), DebugSwitch.getContext());
        assertEquals(activity, AppActivity.activity);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        RuntimeEnvironment.getApplication().onTerminate();
    }

    @Test
    public void loginKeepsItsHandleAndLogs() throws Exception {
        js("doSdkLogin", "login", "h1");
        // After this call loginHandle is still empty, and something is logged under the doSdkLogin
        // tag.
        assertEquals("", TestSupport.get(proxy, "loginHandle"));
        assertFalse(ShadowLog.getLogsForTag("doSdkLogin").isEmpty());
    }

    @Test
    public void preloadCachesTheVideoOrTellsJsWhy() throws Exception {
        preload();
        assertTrue((Boolean) TestSupport.get(proxy, "rewardAdReady"));
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());

        // An empty slot id fails with code 1003 and an empty first argument.
        TestSupport.set(proxy, "vRewardAdid", "");
        preload();
        assertTrue(lastScript(), lastScript().startsWith("NativeBridge.onNativeMsg(\"\",1003,\"error\","));

        // SCRIPTS is cleared first; otherwise the earlier error script would end preload's wait at
        // once and lastScript would read it. A slot with no ads fails with 2001.
        TestSupport.set(proxy, "vRewardAdid", "reward-none");
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        preload();
        assertTrue(lastScript(), lastScript().startsWith("NativeBridge.onNativeMsg(\"0\",2001,\"error\","));
    }

    @Test
    public void showBeforeReadyFailsAndLoads() throws Exception {
        // Showing with no preload sends code 1 "failed", yet starts a load: the ad object exists
        // and one request has reached the server.
        js("doShowAdCmd", "Reward", "reward");
        assertEquals("NativeBridge.onNativeMsg(\"\",1,\"failed\",\"\")", lastScript());
        assertNotNull(TestSupport.get(proxy, "mRewardVideoAd"));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void aWatchedAdRewardsAndTheNextOneLoads() throws Exception {
        Dialog dialog = showReadyAd();
        VideoView video = TestSupport.find(dialog.getWindow().getDecorView(), VideoView.class);
        // The video plays from a local cached file, not from the media URL.
        assertTrue(new File(shadowOf(video).getVideoPath()).isFile());
        assertEquals(shadowOf(video).START, shadowOf(video).getCurrentVideoState());

        // Calling the completion listener stands for the video playing to its end before the close
        // button is pressed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        TestSupport.find(dialog.getWindow().getDecorView(), Button.class).performClick();
        TestSupport.settle();

        assertFalse(dialog.isShowing());
        assertEquals("NativeBridge.onNativeMsg(\"\",0,\"success\",\"\")", lastScript());
        // Two requests: the preload and the load of the next ad after the close.
        assertEquals(2, server.requests.size());
        assertTrue(TestSupport.events("mimosdk_rewardvideo").toString().contains("VIDEO_FINISH"));
    }

    @Test
    public void anAdClosedEarlyGivesNoRewardAndATapOpensIt() throws Exception {
        Dialog dialog = showReadyAd();
        // Tapping the video opens WebViewActivity.
        TestSupport.find(dialog.getWindow().getDecorView(), VideoView.class).performClick();
        TestSupport.settle();
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Closing before the end sends no script, so no reward, yet the next ad is still
        // requested.
        TestSupport.find(dialog.getWindow().getDecorView(), Button.class).performClick();
        TestSupport.settle();
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void destroyReleasesTheAdAndQuitEndsTheGame() throws Exception {
        Dialog dialog = showReadyAd();
        // doDestroy closes the dialog and clears the proxy's ad object.
        js("doDestroy", "", "");
        assertFalse(dialog.isShowing());
        assertNull(TestSupport.get(proxy, "mRewardVideoAd"));

        // doAppQuit finishes the activity.
        js("doAppQuit", "", "");
        assertTrue(activity.isFinishing());
    }
}
