// Stand-in for the game payment/sign-in SDK (a sign-in and billing service, not rebuilt): init
// answers completed, and the lifecycle hooks only log.
package com.xiaomi.hy.dj;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class HyDJ {
    private static final String TAG = "HyDJ";
    private static final HyDJ INSTANCE = new HyDJ();

    public static void init(Application application, String appId, String appKey, InitCallback callback) {
        Log.i(TAG, "init " + application.getPackageName());
        callback.onInitCompleted();
    }

    public static HyDJ getInstance() {
        return INSTANCE;
    }

    public void onMainActivityCreate(Activity activity) {
        Log.i(TAG, "onMainActivityCreate " + activity);
    }

    public void onTerminate(Application application) {
        Log.i(TAG, "onTerminate " + application.getPackageName());
    }
}
