package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.utils.DebugSwitch;

/**
 * SDK entry: keeps the application context and the app id that the rest of the SDK reads.
 */
public class a_2 {

    public static void a(Context context, String appId) {
        // Stores the application context rather than the one passed in, so an activity given here
        // is not kept in static state.
        DebugSwitch.init(context.getApplicationContext(), appId);
    }
}
