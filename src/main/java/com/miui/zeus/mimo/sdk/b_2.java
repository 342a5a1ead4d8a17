/*
 * Loads one reward-video ad for a slot, caches its video in a disk cache shared by every instance,
 * and plays it in a full-screen dialog with a close button. Loading runs the ad request, then
 * cacheVideo, then the load listener, and only at that last step is adInfo set, which showing
 * needs along with the cached path. Show, close, dismiss and destroy share the dialog and
 * videoView fields, and a null dialog means nothing is on screen. Listener calls queued through
 * post are dropped once destroy has run.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.action.CommonActionHandler;
import com.miui.zeus.mimo.sdk.dispatch.AdRequestListener;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;
import com.miui.zeus.mimo.sdk.invoke.MimoAdInvoker;
import com.miui.zeus.mimo.sdk.report.MonitorAdTracker;
import com.miui.zeus.mimo.sdk.resource.DiskResourceStore;
import com.miui.zeus.mimo.sdk.resource.ResourceDownloader;
import com.miui.zeus.mimo.sdk.resource.ResourceRepository;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;
import com.miui.zeus.mimo.sdk.utils.error.ErrorInfo;

import java.io.File;
import java.util.List;

/**
 * The reward video ad: loads one ad of a slot, caches its video, and shows it over the activity.
 * Every callback arrives on the main thread.
 */
public class b_2 {
    private static final String TAG = "RewardVideoAd";
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes of cached video at most.
     */
    private static final long CACHE_BYTES = 100L * 1024 * 1024;
    /**
     * Built lazily by getRepository and shared by every instance, so ads loaded by different
     * instances can reuse each other's cached videos.
     */
    private static ResourceRepository repository;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MonitorAdTracker<AdInfo> tracker;
    private final CommonActionHandler<AdInfo> actionHandler;
    /**
     * Set only after the video is cached, so a non-null value means the ad can be shown.
     */
    private AdInfo adInfo;
    private Dialog dialog;
    private VideoView videoView;
    /**
     * Kept for close, which runs from the close button or the dialog's cancel rather than from
     * inside the show method.
     */
    private a_2 interactionListener;
    /**
     * Checked by post on the main thread, so callbacks already queued before destroy are dropped
     * too.
     */
    private boolean destroyed;

    /**
     * Load listener: loaded, or failed with a code and message.
     */
    public interface b {
        void a();

        void a(int code, String msg);
    }

    /**
     * Show listener: present, failed, click, dismissed, video start, pause, complete; g is unused.
     */
    public interface a_2 {
        /**
         * Called right after the dialog is shown.
         */
        void a();

        /**
         * Gets "no ad loaded" when there is nothing cached to show, or a message such as "video
         * error 1" when playback fails.
         */
        void a(String msg);

        void b();

        /**
         * Called once per shown ad, from the close button or the dialog's cancel.
         */
        void c();

        void d();

        /**
         * Called on every pause, including the one made when the window is hidden.
         */
        void e();

        void f();

        void g();
    }

    public b_2(Activity activity) {
        this.activity = activity;
        tracker = new MonitorAdTracker<AdInfo>(activity, "mimosdk_rewardvideo");
        actionHandler = new CommonActionHandler<AdInfo>(activity, tracker);
    }

    /**
     * The one video cache that every reward ad shares, under the app's cache folder.
     */
    private static synchronized ResourceRepository getRepository(Context context) {
        // Synchronized so that two first calls build only one repository; the cache folder comes
        // from the first caller's context.
        if (repository == null) {
            String dir = new File(context.getCacheDir(), "mimo_video").getPath();
            repository = new ResourceRepository(DiskResourceStore.open(dir, CACHE_BYTES), new ResourceDownloader(context));
        }
        return repository;
    }

    /**
     * Every load and show callback except the empty-tag failure goes through here, reaching the
     * main thread and only while not destroyed.
     */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    runnable.run();
                }
            }
        });
    }

    private void fail(final b listener, final int code, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(code, msg);
            }
        });
    }

    /**
     * Loads the slot's ad and caches its video.
     */
    public void a(String tagId, final b listener) {
        // An empty tag is answered at once on the caller's thread, without a request.
        if (TextUtils.isEmpty(tagId)) {
            listener.a(AdErrorCode.ERROR_1003.code, AdErrorCode.ERROR_1003.message);
            return;
        }
        AdRequest request = new AdRequest();
        request.tagId = tagId;
        // One ad is asked for, and onSuccess uses only the first element of the list.
        request.adsCount = 1;
        request.listener = new AdRequestListener() {
            @Override
            public void onSuccess(List<AdInfo> adInfos) {
                cacheVideo(adInfos.get(0), listener);
            }

            @Override
            public void onError(ErrorInfo error) {
                fail(listener, error.getCode(), error.getMessage());
            }
        };
        MimoAdInvoker.getInstance().startRequest(request);
    }

    private void cacheVideo(final AdInfo ad, final b listener) {
        final ResourceRepository repo = getRepository(activity);
        final String url = ad.getUrl();
        final Runnable ready = new Runnable() {
            @Override
            public void run() {
                adInfo = ad;
                listener.a();
            }
        };
        // A video already in the cache makes the ad ready at once, with no download.
        if (repo.getPath(url) != null) {
            post(ready);
            return;
        }
        // The listener is added before the download starts, so a download that finishes quickly is
        // not missed.
        repo.addListener(new ResourceRepository.Listener() {
            @Override
            public void onSuccess(String done) {
                // The repository is shared, so results for other ads' URLs are ignored; on its own
                // URL the listener removes itself so that it fires once.
                if (TextUtils.equals(done, url)) {
                    repo.removeListener(this);
                    post(ready);
                }
            }

            @Override
            public void onFailure(String done) {
                if (TextUtils.equals(done, url)) {
                    repo.removeListener(this);
                    fail(listener, AdErrorCode.ERROR_3000.code, AdErrorCode.ERROR_3000.message);
                }
            }
        });
        repo.download(url);
    }

    private void report(AdActionType type, AdInfo ad) {
        tracker.reportAction(type, ad);
    }

    /**
     * Shows the loaded ad full screen: its video and a close button.
     */
    public void a(final a_2 listener) {
        // The field is read once, so a destroy during show can't switch the ad halfway; the path
        // check is the same cache lookup loading used.
        final AdInfo ad = adInfo;
        String path = ad == null ? null : getRepository(activity).getPath(ad.getUrl());
        if (path == null) {
            listener.a("no ad loaded");
            return;
        }
        interactionListener = listener;
        videoView = new VideoView(activity) {
            // True only when a visibility change did the pausing, so a pause the user or the code
            // made is not undone when the window comes back.
            private boolean pausedWhenHidden;

            @Override
            public void pause() {
                // Every pause, whatever its cause, reports VIDEO_PAUSE and calls e().
                super.pause();
                report(AdActionType.VIDEO_PAUSE, ad);
                listener.e();
            }

            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                if (visibility != VISIBLE && isPlaying()) {
                    pausedWhenHidden = true;
                    pause();
                } else if (visibility == VISIBLE && pausedWhenHidden) {
                    pausedWhenHidden = false;
                    start();
                }
            }
        };
        videoView.setVideoPath(path);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                report(AdActionType.VIDEO_FINISH, ad);
                listener.f();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error(TAG, "video error " + what + "/" + extra);
                report(AdActionType.VIDEO_FAIL, ad);
                dismiss();
                listener.a("video error " + what);
                return true;
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(AdActionType.CLICK, ad);
                listener.b();
                // Clicks reach the shared action handler, which was built with the same tracker as
                // the reports.
                actionHandler.onAdClick(ad, null);
            }
        });
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Full-screen dialog; back or any other cancel goes through close, like the button, so
        // both report CLOSE.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                close();
            }
        });
        // The dialog is shown before playback starts, so the order of events is VIEW, a(), then
        // VIDEO_START, d().
        dialog.show();
        report(AdActionType.VIEW, ad);
        listener.a();
        videoView.start();
        report(AdActionType.VIDEO_START, ad);
        listener.d();
    }

    private void dismiss() {
        if (dialog != null) {
            // The field is cleared before stopping, so a second call to dismiss or close does
            // nothing.
            Dialog shown = dialog;
            dialog = null;
            videoView.stopPlayback();
            shown.dismiss();
        }
    }

    private void close() {
        // Acts only while the dialog is shown, so a second tap or a cancel after the button
        // reports CLOSE and calls c() once.
        if (dialog != null) {
            dismiss();
            report(AdActionType.CLOSE, adInfo);
            interactionListener.c();
        }
    }

    /**
     * Closes what is shown without telling the listener, releases the click handler and drops the ad.
     */
    public void a() {
        // Set first so that callbacks still queued are dropped; dismiss rather than close is used,
        // so no c() arrives.
        destroyed = true;
        dismiss();
        actionHandler.destroy();
        adInfo = null;
    }
}
