/*
 * Lazily creates one shared instance that checks the network state before handing ad requests to a
 * Dispatcher queue. getInstance uses double-checked locking on the volatile field, so the
 * constructor runs at most once. The constructor reads its Context from DebugSwitch.getContext at
 * that moment and keeps it for every later request. startRequest first checks reachability, then
 * the connection type, then enqueues, so every request either reaches the dispatcher or is ended
 * on the spot.
 */
package com.miui.zeus.mimo.sdk.invoke;

import android.content.Context;

import com.miui.zeus.mimo.sdk.dispatch.Dispatcher;
import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.error.ErrorInfo;
import com.miui.zeus.mimo.sdk.utils.network.NetworkType;
import com.miui.zeus.mimo.sdk.utils.network.NetworkUtils;

public class MimoAdInvoker implements AdInvoker {

    /**
     * volatile, so a thread that sees a non-null instance in the unlocked first check also sees a
     * fully built object.
     */
    private static volatile MimoAdInvoker instance;
    private Context context;
    private Dispatcher requestHandler;

    private MimoAdInvoker() {
        this.context = DebugSwitch.getContext();
        requestHandler = new Dispatcher();
    }

    public static AdInvoker getInstance() {
        if (null == instance) {
            synchronized (MimoAdInvoker.class) {
                // This second check, inside the lock, stops two threads that both saw null from
                // each building an instance.
                if (null == instance) {
                    instance = new MimoAdInvoker();
                }
            }
        }
        return instance;
    }

    /**
     * With no network, the listener gets onError with the message "no network" and nothing is
     * enqueued. A slow network only logs a warning.
     */
    @Override
    public void startRequest(AdRequest request) {
        Logger.info("MimoAdInvoker", "startRequest");
        try {
            if (!NetworkUtils.isNetworkAccessible(context)) {
                Logger.error("MimoAdInvoker", "network is not accessible");
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMessage("no network");
                request.listener.onError(errorInfo);
                return;
            }
            // 非 WIFI / 4G 时仅提示网络较慢，请求照常进行
            boolean isNetworkEnable = NetworkUtils.isNetworkType(context, NetworkType.NETWORK_WIFI.getValue()) ||
                    NetworkUtils.isNetworkType(context, NetworkType.NETWORK_4G.getValue());
            if (!isNetworkEnable) {
                Logger.warn("MimoAdInvoker", "slow network");
            }
            Logger.info("MimoAdInvoker", "start real time request");
            requestHandler.enqueue(request);
        } catch (Exception e) {
            // An exception thrown here is only logged and the listener is not called, so the
            // caller gets no callback for such a failure.
            Logger.error("MimoAdInvoker", "getAdResponse exception:", e);
        }
    }
}
