/*
 * Initializes the HyDJ SDK with appId and appKey when the process's Application is created,
 * logging whether init succeeds or fails, then calls a_2.a with this context and adAppid; on
 * termination it calls onTerminate on the HyDJ instance.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.util.Log;

import com.miui.zeus.mimo.sdk.a_2;
import com.xiaomi.hy.dj.HyDJ;
import com.xiaomi.hy.dj.InitCallback;

public class NCWApplication extends Application {
    private String appId = "";
    private String appKey = "";
    private String adAppid = "";
    private String appSecret = "";
    private String TAG="NCWApplication";
    @Override
    public void onCreate() {
        super.onCreate();
        // The callback only logs, so onCreate reaches a_2.a without acting on the init result.
        HyDJ.init(this, appId, appKey, new InitCallback() {
            @Override
            public void onInitCompleted() {
                Log.i(TAG, " init completed.");
            }
            @Override
            public void onInitFail(String msg) {
                Log.i(TAG, " init fail. " + msg);
            }
        });
        a_2.a(this, adAppid);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        HyDJ.getInstance().onTerminate(this);
    }

}
