/*
 * Singleton bridge from game commands to HyDJ and to a rewarded video ad object. GetInst stores
 * the activity and then builds the instance, whose constructor hands that activity to HyDJ and
 * requests permissions. A "RewardPreLoad" command creates and loads an ad; another show command
 * makes showAd check readiness on the UI thread. The callbacks track readiness and completion,
 * report results through AppActivity.sendMsgtoJS, release the ad object and reload it after
 * dismissal. The callbacks and showAd reach this state through the static sInst.
 */
package org.cocos2dx.javascript.service.Xiaomisdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.miui.zeus.mimo.sdk.b_2;
import com.xiaomi.hy.dj.HyDJ;

import org.cocos2dx.javascript.AppActivity;

public class XiaomiSdkProxy {
    private String vRewardAdid = "";
    /**
     * Static because the no-argument constructor reads it, so GetInst must assign it before
     * calling new.
     */
    private static Activity mainActivity = null;
    private b_2 mRewardVideoAd;
    private String rewardHandle;
    private String payHandle;
    private String loginHandle;
    /**
     * Set true only by the load listener's a() callback, and cleared on load failure, show failure
     * and dismissal.
     */
    private boolean rewardAdReady;
    /**
     * Set by f() and read by c() to decide whether to send success; it is reset after each
     * dismissal and whenever showAd starts a new load.
     */
    private boolean rewardComplete;
    private static XiaomiSdkProxy sInst = null;
    String TAG ="";

    private XiaomiSdkProxy() {
        //初始化Hydj
        HyDJ.getInstance().onMainActivityCreate(mainActivity);
        //动态请求危险权限
        RequestPermission();

    }



    /**
     * The activity argument only counts on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static XiaomiSdkProxy GetInst(Activity activity) {
        if (sInst == null) {
            mainActivity = activity;
            sInst = new XiaomiSdkProxy();
        }
        return sInst;
    }

    /**
     * Reads args[0] and args[1], so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void doSdkLogin(String[] args) {
        sInst.loginHandle  = String.format("", args[0], args[1]);
        Log.d("doSdkLogin", "doSdkLogin: " +sInst.loginHandle);

    }

    public void doShowAdCmd(String[] args) {

        Log.d("doCmdFormJS", "arrary[0]   "+args[0]);
        // An empty or "Banner" first argument returns before args[1] is read; every other value
        // needs two elements.
        if (args[0].equals("")) {
            return;
        }
        if (args[0].equals("Banner")) {
            return;
        }
         sInst.rewardHandle  = String.format("", args[0], args[1]);
         if (args[0].equals("RewardPreLoad"))
         {
             sInst.loadAd(sInst.vRewardAdid);
             // The load error callback reads rewardHandle when it fires, so a preload failure
             // reports under "0" unless a later show command has replaced it.
             sInst.rewardHandle  = "0";
         } else
         {
             sInst.showAd();
         }

    }

    public void doAppQuit() {
        mainActivity.finish();
    }

    public void doDestroy() {
        // The null check lets repeated calls do nothing after the first release.
        if (this.mRewardVideoAd != null) {
            this.mRewardVideoAd.a();
            this.mRewardVideoAd = null;
        }
    }

    private void loadAd(String adId) {
        // Each call binds a new ad object to mainActivity; readiness is only known once a listener
        // callback runs.
        this.mRewardVideoAd = new b_2(mainActivity);

        this.mRewardVideoAd.a(adId, new com.miui.zeus.mimo.sdk.b_2.b() {

            @Override
            public void a() {
                XiaomiSdkProxy.this.rewardAdReady = true;
            }

            @Override
            public void a(int code, String msg) {
                // Dropping the object afterwards makes showAd's null branch start a new load on
                // the next show.
                AppActivity.sendMsgtoJS( rewardHandle, code, "error", msg);
                XiaomiSdkProxy.this.rewardAdReady = false;
                if (XiaomiSdkProxy.this.mRewardVideoAd != null) {
                    XiaomiSdkProxy.this.mRewardVideoAd.a();
                    XiaomiSdkProxy.this.mRewardVideoAd = null;
                }
            }

        });
    }
    /**
     * Passed to the ad object in showAd; it works on sInst, which is this same instance because
     * GetInst builds only one.
     */
    private com.miui.zeus.mimo.sdk.b_2.a_2 mRewardVideoInteractionListener = new b_2.a_2() {

        @Override
        public void a() {
            Log.i(TAG, "onAdPresent");
        }

        @Override
        public void a(String msg) {
            Log.i(TAG, "onAdFailed");
            AppActivity.sendMsgtoJS( rewardHandle, -1, "failed", msg);
            XiaomiSdkProxy.sInst.rewardAdReady = false;
            if (XiaomiSdkProxy.sInst.mRewardVideoAd != null) {
                XiaomiSdkProxy.sInst.mRewardVideoAd.a();
                XiaomiSdkProxy.sInst.mRewardVideoAd = null;
            }
        }

        @Override
        public void b() {
            Log.i(TAG, "");
        }

        @Override
        public void c() {
            Log.i(TAG, "onAdDismissed");
            // Success is sent only if f() ran before dismissal, so closing the video early sends
            // nothing to JS.
            if (XiaomiSdkProxy.sInst.rewardComplete)
            {
                AppActivity.sendMsgtoJS( rewardHandle, 0, "success", "");
            }
            if (XiaomiSdkProxy.sInst.mRewardVideoAd != null) {
                XiaomiSdkProxy.sInst.mRewardVideoAd.a();
                XiaomiSdkProxy.sInst.mRewardVideoAd = null;
            }
            XiaomiSdkProxy.sInst.rewardAdReady = false;
            XiaomiSdkProxy.sInst.rewardComplete = false;
            // Reloading at once lets the next show find a ready ad.
            XiaomiSdkProxy.sInst.loadAd(XiaomiSdkProxy.sInst.vRewardAdid);
        }

        @Override
        public void d() {
            Log.i(TAG, "onVideoStart");
        }

        @Override
        public void e() {
            Log.i(TAG, "onVideoPause");

        }

        @Override
        public void f() {
            Log.i(TAG, "onVideoComplete");
            XiaomiSdkProxy.sInst.rewardComplete = true;
        }

        @Override
        public void g() {
            Log.i(TAG, "");
        }


    };
    private void showAd() {
        AppActivity.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "showAd: 0"+" adid="+XiaomiSdkProxy.sInst.vRewardAdid);
                // Both cases report code 1 to JS; a null object means nothing is loading, so a
                // load starts, while a non-null unready object means a load is pending, so it only
                // logs.
                if ((sInst.mRewardVideoAd == null) || (!XiaomiSdkProxy.sInst.rewardAdReady)) {
                    AppActivity.sendMsgtoJS( XiaomiSdkProxy.sInst.rewardHandle, 1, "failed", "");
                    if (XiaomiSdkProxy.sInst.mRewardVideoAd == null)
                    {
                        Log.e(this.getClass().getName(), "" );
                        XiaomiSdkProxy.sInst.loadAd(XiaomiSdkProxy.sInst.vRewardAdid);
                        XiaomiSdkProxy.sInst.rewardComplete =false;
                    }else
                    {
                        Log.e(this.getClass().getName(), "正在加载广告" );
                    }

                }else
                {
                    XiaomiSdkProxy.sInst.mRewardVideoAd.a(XiaomiSdkProxy.this.mRewardVideoInteractionListener);

                }
            }
        });
    }




    /**
     * 动态请求危险权限
     */
    private void RequestPermission() {
        //是否为Android 6.0或更高版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any of the three checks fails, all three permissions are requested together with
            // request code 0.
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET}, 0);
            }
        }
    }

}
