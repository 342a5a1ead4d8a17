package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.javascript.service.Xiaomisdk.XiaomiSdkProxy;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The game's main activity; the game's JS drives the SDK proxy through doCmdFormJS and hears back
 * through sendMsgtoJS.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity activity;
    private static XiaomiSdkProxy sdkProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static methods below use this instance, so they must not run before onCreate.
        activity = this;
        sdkProxy = XiaomiSdkProxy.GetInst(this);
    }

    @Override
    protected void onDestroy() {
        sdkProxy.doDestroy();
        super.onDestroy();
    }

    /**
     * Called by the game's JS through the engine's bridge: a command and its two strings, run on
     * the UI thread.
     */
    public static void doCmdFormJS(final String cmd, final String arg0, final String arg1) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] args = new String[]{arg0, arg1};
                if ("doSdkLogin".equals(cmd)) {
                    sdkProxy.doSdkLogin(args);
                } else if ("doShowAdCmd".equals(cmd)) {
                    sdkProxy.doShowAdCmd(args);
                } else if ("doAppQuit".equals(cmd)) {
                    sdkProxy.doAppQuit();
                } else if ("doDestroy".equals(cmd)) {
                    sdkProxy.doDestroy();
                } else {
                    // Unknown commands are only logged; the JS side gets no reply.
                    Log.w("doCmdFormJS", "unknown command " + cmd);
                }
            }
        });
    }

    /**
     * Calls the game's JS handler with the four values, on the GL thread.
     */
    public static void sendMsgtoJS(String handle, int code, String status, String msg) {
        // JSONObject.quote makes each string a quoted, escaped JS literal and turns null into "";
        // Locale.US keeps the %d digits ASCII. ("login", 0, "ok", "it's") gives
        // NativeBridge.onNativeMsg("login",0,"ok","it's").
        final String script = String.format(Locale.US, "NativeBridge.onNativeMsg(%s,%d,%s,%s)",
                JSONObject.quote(handle), code, JSONObject.quote(status), JSONObject.quote(msg));
        // The script runs later on the GL thread, so this returns before the JS handler has run.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
