/*
 * Queues ad requests and runs at most ten at a time on ExecutorHolder.EXECUTOR. enqueue either
 * starts a request at once or parks it in pending. Each run fetches through a new MimoAdServer,
 * turns the reply into AdInfo objects or an ErrorInfo, and reports through the request's listener
 * on the executor thread. When a run ends, onRequestFinished frees its slot and starts the oldest
 * pending request; both methods share the two deques under the instance lock.
 */
package com.miui.zeus.mimo.sdk.dispatch;

import android.content.Context;

import com.miui.zeus.mimo.sdk.http.Result;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;
import com.miui.zeus.mimo.sdk.dispatch.model.AdResponse;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.GsonHolder;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.error.ErrorInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher {
    /**
     * Cap on active requests: while ten run, an eleventh enqueued request waits in pending.
     */
    private final int maxConcurrent = 10;

    // Requests waiting for a free slot
    private final Deque<AdRequest> pending = new ArrayDeque<>();

    // Requests currently running
    private final Deque<AdRequest> active = new ArrayDeque<>();
    private Context context;
    public Dispatcher() {
        this.context = DebugSwitch.getContext();
    }

    /**
     * Returns an empty list for a null or contentless response. Each array element is deserialized
     * with Gson and given the shared config values; an element whose getJSONObject throws is
     * skipped and the rest are kept.
     */
    private List<AdInfo> parseAds(AdResponse response) {
        List<AdInfo> ads = new ArrayList<>();
        if (response != null && response.hasContent()) {
            JSONArray jsonArray = response.getAdArray();
            JSONObject jsonObject = response.getConfig();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    AdInfo ad = GsonHolder.getGson().fromJson(jsonArray.getJSONObject(i).toString(), AdInfo.class);
                    fillAdInfo(jsonObject, ad);
                    ads.add(ad);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ads;
    }

    /**
     * optLong and optInt yield 0 for missing keys; with a null config the ad keeps its
     * deserialized values.
     */
    private void fillAdInfo(JSONObject jsonObject, AdInfo ad) {
        if (jsonObject != null && ad != null) {
            try {
                long refreshInterval = jsonObject.optLong("refreshInterval");
                int carouselLimit = jsonObject.optInt("carouselLimit");
                ad.setRefreshInterval(refreshInterval);
                ad.setCarouselLimit(carouselLimit);
            } catch (Exception e) {
                Logger.error("Dispatcher", "addAdSdkInfo e : ", e);
            }
        }
    }

    /**
     * A fresh server is taken from the factory for each run because MimoAdServer keeps the
     * context, request and start time in fields.
     */
    private void startRequest(final AdRequest request) {
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Result<AdResponse> result = AdServerFactory.createAdServer().fetchAds(context, request);
                    if (result != null && result.isSuccess() && result.getData().hasContent()) {
                        List<AdInfo> adInfos = parseAds(result.getData());
                        request.listener.onSuccess(adInfos);
                    } else {
                        ErrorInfo error = new ErrorInfo();
                        if (result != null) {
                            // A nonzero server code, with its message, takes priority; otherwise
                            // the code comes from the result's own error.
                            if (result.getData() != null && result.getData().getCode() != 0) {
                                error.setCode(result.getData().getCode());
                                error.setMessage(result.getData().getMessage());
                            } else {
                                error.setCode(result.getError().getCode());
                            }
                        }
                        Logger.error("Dispatcher", "request error errorCode=" + error.getCode());
                        request.listener.onError(error);
                    }
                } catch (Exception e) {
                    ErrorInfo error = new ErrorInfo();
                    error.setMessage("Dispatcher request exception");
                    request.listener.onError(error);
                    Logger.error("Dispatcher", "execute exception:" + e.getMessage());
                } finally {
                    // Runs on success, error or exception, so the slot is always released; without
                    // it active would stay full and pending requests would never start.
                    onRequestFinished(request);
                }
            }
        });
    }

    /**
     * Called from worker threads and locked together with enqueue. One finished request promotes
     * at most one pending request, so active never grows past the cap.
     */
    private synchronized void onRequestFinished(AdRequest request) {
        active.remove(request);
        if (pending.size() > 0) {
            AdRequest toRun = pending.poll(); // Promote a pending request to a running one.
            active.add(toRun);
            startRequest(toRun);
        }
    }

    /**
     * Pending requests start in FIFO order as slots free.
     */
    public synchronized void enqueue(AdRequest request) {
        if (active.size() < maxConcurrent) {
            active.add(request);
            startRequest(request);
        } else {
            pending.add(request);
        }
    }
}
