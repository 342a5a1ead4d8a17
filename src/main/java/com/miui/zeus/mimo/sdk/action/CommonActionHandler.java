/*
 * Turns an ad click into an action: launching an installed app by deep link or package name,
 * opening the app market, downloading and installing an APK, or showing an H5 page. onAdClick
 * hands the work to a shared executor, where handleClick picks the branch from the ad's fields and
 * reports each step through the tracker. For app ads not yet installed, it registers a package
 * receiver, plus an install-result receiver when a listener is given, so that a later install is
 * reported and may launch the app. destroy unregisters both receivers. The ad last clicked is kept
 * in a field that the download listener and the package receiver read.
 */
package com.miui.zeus.mimo.sdk.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.miui.zeus.mimo.sdk.download.DownloadListener;
import com.miui.zeus.mimo.sdk.download.DownloadManager;
import com.miui.zeus.mimo.sdk.download.DownloadTask;
import com.miui.zeus.mimo.sdk.download.InstallResultReceiver;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.landing.UrlOpenerFactory;
import com.miui.zeus.mimo.sdk.report.MonitorAdTracker;
import com.miui.zeus.mimo.sdk.utils.DebugSwitch;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;
import com.miui.zeus.mimo.sdk.utils.file.FileUtils;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;

/**
 * Handle download and open click.
 *
 */
public class CommonActionHandler<T extends AdInfo> {
    private static final String TAG = "CommonActionHandler";

    /**
     * Application context from the constructor, used for every receiver registration and activity
     * start, which is why the started intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private MonitorAdTracker<T> eventReporter;

    /**
     * Ad of the most recent click, set in handleClick and read later by ForwardingDownloadListener
     * and PackageChangeReceiver, so a newer click changes which ad their reports name.
     */
    private T adInfo;

    /**
     * Last task from startDownload, kept so a second click during a download is ignored and a
     * finished APK is installed instead of fetched again.
     */
    private DownloadTask downloadTask;

    /**
     * Null until registered; the register methods return early when it is set, so at most one
     * package receiver and one install receiver exist per handler.
     */
    private PackageChangeReceiver packageReceiver;

    private InstallResultReceiver installReceiver;

    private DeepLinkChecker deepLinkChecker;

    /**
     * Download listener for forwarding the status of downloading.
     */
    protected class ForwardingDownloadListener implements DownloadListener {
        /**
         * Caller's listener; it may be null, so each callback checks it before forwarding.
         */
        DownloadListener listener;

        protected ForwardingDownloadListener(DownloadListener l) {
            listener = l;
        }

        @Override
        public void onDownloadStarted(DownloadTask info) {
            // The tracker report is sent whether or not a caller listener exists.
            eventReporter.reportAction(AdActionType.APP_START_DOWNLOAD, adInfo);

            if (listener != null) {
                listener.onDownloadStarted(info);
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask info) {
            eventReporter.reportAction(AdActionType.APP_DOWNLOAD_FAIL, adInfo);

            if (listener != null) {
                listener.onDownloadFailed(info);
            }
        }

        @Override
        public void onDownloadProgress(DownloadTask info, int percent) {
            if (listener != null) {
                listener.onDownloadProgress(info, percent);
            }
        }

        @Override
        public void onDownloadSucceeded(DownloadTask info, String path) {
            eventReporter.reportAction(AdActionType.APP_DOWNLOAD_SUCCESS, adInfo);

            if (listener != null) {
                listener.onDownloadSucceeded(info, path);
            }

            // After success is reported and forwarded, an APK path also reports an install start
            // and hands the file to the system installer; other files stop here.
            if (FileUtils.isApkFile(path)) {
                eventReporter.reportAction(AdActionType.APP_INSTALL_START, adInfo);
                AndroidUtils.installApk(context, path);
            }
        }

        @Override
        public void onDownloadCancelled(DownloadTask info) {
            if (listener != null) {
                listener.onDownloadCancelled(info);
            }
        }
    }

    /**
     * Constructor of CommonActionHandler.
     *
     * @param context Context
     */
    public CommonActionHandler(Context context, MonitorAdTracker<T> eventReporter) {
        // Keeping only the application context lets the handler outlive the caller's activity.
        this.context = context.getApplicationContext();
        this.eventReporter = eventReporter;
        // The checker is built with the context from DebugSwitch, not the one passed in.
        deepLinkChecker = new DeepLinkChecker(DebugSwitch.getContext());
    }

    /**
     * Opens WebViewActivity with the URL, a fixed config key and the ad's passBack when an ad is
     * given; an empty URL does nothing, and any exception is logged, not thrown.
     */
    private void showWebActivity(Context ctx, String url, T adInfo) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            Intent intent = new Intent(ctx, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("config", "mimosdk_adfeedback");
            if (adInfo != null) {
                bundle.putString("passBack", adInfo.getPassBack());
            }
            intent.putExtras(bundle);

            Logger.info(TAG, "startWebActivity");
            ctx.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "showWebActivity", e);
        }
    }

    private void handleAppLaunch(T adInfo) {
        // The start is always reported; success needs a non-null package name and a launch call
        // that returns true, and everything else is reported as failure.
        eventReporter.reportAction(AdActionType.APP_LAUNCH_START_PACKAGENAME, adInfo);

        if (adInfo.getPackageName() != null && AndroidUtils.startAppByPackageName(context, adInfo.getPackageName())) {
            eventReporter.reportAction(AdActionType.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
        } else {
            eventReporter.reportAction(AdActionType.APP_LAUNCH_FAIL_PACKAGENAME, adInfo);
        }
    }

    /**
     * An empty H5 URL means no report and nothing opened. For example, an https URL with a link
     * type other than "browser" opens in WebViewActivity, while link type "browser" or a
     * non-network URL goes to the URL opener with no package name.
     */
    private void handleH5Launch(T adInfo, boolean useBuiltInBrowser) {
        String h5Url = adInfo.getH5Url();
        if (TextUtils.isEmpty(h5Url)) {
            return;
        }
        eventReporter.reportAction(AdActionType.APP_H5_LAUNCH_START, adInfo);

        if (URLUtil.isNetworkUrl(h5Url) && !useBuiltInBrowser) {
            showWebActivity(context, h5Url, adInfo);
        } else {
            handleOpenClick(adInfo.getH5Url(), null);
        }
    }

    private void registerInstallReceiver(String packageName, DownloadListener listener) {
        // Without a listener no install-result receiver is registered, so nobody would receive its
        // results.
        if (listener == null || installReceiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT");

        // The receiver gets the package name and the listener, and it listens for the market's
        // install result action.
        installReceiver = new InstallResultReceiver(packageName);
        installReceiver.setDownloadListener(listener);
        context.registerReceiver(installReceiver, intentFilter);
    }

    private boolean startMarketByIntent(String marketUrl) {
        // Returns true only when the URL is non-empty, starts with market or mimarket,
        // isMarketInstalled passes and the start does not throw; on false, handleClick falls
        // through to the H5 launch.
        if (!TextUtils.isEmpty(marketUrl) && isMarketUrl(marketUrl) && isMarketInstalled(context)) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse(marketUrl));
                intent.setPackage("com.xiaomi.market");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.getApplicationContext().startActivity(intent);
                return true;

            } catch (Exception e) {
                Logger.error(TAG, "startDownloadByMiMarket", e);
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean handleOpenClick(String linkUrl, String packageName) {
        Logger.debug(TAG, "handleOpenClick url: " + linkUrl);

        // A fresh opener from UrlOpenerFactory is used per call, and its boolean is what
        // tryOpenDeepLink and handleClick take as launch success.
        return UrlOpenerFactory.create().open(context, linkUrl, packageName);
    }

    /**
     * Runs on the executor thread. Installed app ads try the deep link, then the package name.
     * Uninstalled app ads register receivers and go to direct download, the market or the H5 page.
     * Other ads try a non-empty deep link, then the H5 page.
     */
    private void handleClick(@Nullable T adInfo, DownloadListener listener) {
        if (adInfo == null) {
            Logger.error(TAG, "no handle click, adInfo is null");

            return;
        }

        // Stored before branching so later download callbacks and the package receiver report
        // against this ad.
        this.adInfo = adInfo;
        boolean useBuiltInBrowser = TextUtils.equals("browser", adInfo.getLinkType());
        if (adInfo.isAppAd()) {
            if (AndroidUtils.isPackageInstalled(context, adInfo.getPackageName())) {
                // Try to launch the app by the deep link and just launch by package name if failed.
                if (!tryOpenDeepLink(adInfo)) {
                    handleAppLaunch(adInfo);

                    return;
                }

                // tryOpenDeepLink succeeded; with no deep link set, the success is counted as a
                // package-name launch.
                if (TextUtils.isEmpty(adInfo.getDeepLink())) {
                    eventReporter.reportAction(AdActionType.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                } else {
                    eventReporter.reportAction(AdActionType.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                }

                return;
            }

            String marketUrl;
            // The download URL is preferred, with the H5 URL as fallback; for example, an empty
            // download URL and an https H5 URL fail isMarketUrl, so the H5 page opens instead.
            if (!TextUtils.isEmpty(adInfo.getDownloadUrl())) {
                marketUrl = adInfo.getDownloadUrl();
            } else {
                marketUrl = adInfo.getH5Url();
            }
            // Watch for the package being installed
            registerPackageReceiver();
            // With neither URL the APK is fetched through DownloadManager, and no install receiver
            // is registered on this path.
            if (TextUtils.isEmpty(marketUrl)) {
                startDownload(adInfo, listener);
                return;
            }

            registerInstallReceiver(adInfo.getPackageName(), listener);
            // When the market could not be started, control falls through to handleH5Launch.
            if (startMarketByIntent(marketUrl)) {
                return;
            }
        } else {
            // Try to launch the app by the deep link and just launch by H5 link if failed.
            if (!TextUtils.isEmpty(adInfo.getDeepLink()) && tryOpenDeepLink(adInfo)) {
                eventReporter.reportAction(AdActionType.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);

                return;
            }
        }

        handleH5Launch(adInfo, useBuiltInBrowser);
    }

    private boolean tryOpenDeepLink(AdInfo adInfo) {
        String deepLink = adInfo.getDeepLink();
        // When check returns true nothing is opened and true is returned, which callers count as a
        // launch; otherwise the result is that of opening the deep link with the package name.
        boolean exceedRetryLimit = deepLinkChecker.check(adInfo.getAdId(), adInfo.getPackageName(), deepLink);
        if (!exceedRetryLimit) {
            return handleOpenClick(adInfo.getDeepLink(), adInfo.getPackageName());
        } else {
            return true;
        }
    }

    private boolean isMarketUrl(String marketUrl) {
        return marketUrl.startsWith("market") ||
                marketUrl.startsWith("mimarket");
    }

    private void registerPackageReceiver() {
        if (packageReceiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // The package data scheme is needed because these broadcasts carry a package URI, and a
        // filter without it would not match them.
        intentFilter.addDataScheme("package");

        packageReceiver = new PackageChangeReceiver();
        context.registerReceiver(packageReceiver, intentFilter);
    }

    private void startDownload(T adInfo, DownloadListener downloadListener) {
        // A task still downloading makes a repeated click a no-op, and the caller's new listener
        // is not attached.
        if (downloadTask != null && downloadTask.downloading) {
            return;
        }

        // A finished apk download is installed instead of downloaded again
        if (downloadTask != null && (downloadTask.status == DownloadTask.STATUS_SUCCESSFUL) &&
                FileUtils.isApkFile(downloadTask.savePath)) {
            downloadTask.install();
            return;
        }

        // Wrapping adds tracker reports and the automatic APK install around the caller's
        // listener.
        ForwardingDownloadListener listener = new ForwardingDownloadListener(downloadListener);
        downloadTask = DownloadManager.getInstance().download(context, adInfo, listener);
    }

    public void unregisterInstallReceiver() {
        // release runs before unregistering; if either throws, the error is logged and the field
        // stays set.
        try {
            if (installReceiver != null) {
                installReceiver.release();
                context.unregisterReceiver(installReceiver);

                installReceiver = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "unRegisterMarketReceiver", e);
        }
    }

    /**
     * Respond to ad click event.
     *
     * @param adInfo the clicked ad.
     */
    public void onAdClick(@Nullable final T adInfo, final DownloadListener listener) {
        // Returns at once; the click is handled on the shared executor, so listener callbacks
        // arrive later and on other threads.
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                handleClick(adInfo, listener);
            }
        });
    }

    public boolean isMarketInstalled(Context context) {
        // The market counts as installed only when its version code reaches a fixed minimum; what
        // a missing package yields is decided by AndroidUtils.
        return (AndroidUtils.getVersionCode(context, "com.xiaomi.market") >= 1914670);
    }

    public void destroy() {
        // Both receivers share one try, so a failure on the install receiver leaves the package
        // receiver registered.
        try {
            if (installReceiver != null) {
                installReceiver.release();
                context.unregisterReceiver(installReceiver);

                installReceiver = null;
            }

            if (packageReceiver != null) {
                context.unregisterReceiver(packageReceiver);

                packageReceiver = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "destroy");
        }
    }

    /**
     * Reacts to an install or replace of the current ad's package: it reports install success,
     * unregisters both receivers so later broadcasts are ignored and, if the ad asks for it,
     * launches the app.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    if (intent.getData() == null) {
                        return;
                    }
                    // The data is a package URI, so the scheme-specific part is the bare package
                    // name compared with the ad's.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.equals(adInfo.getPackageName(), packageName)) {
                        Logger.debug(TAG, "onAppInstallFinished");

                        eventReporter.reportAction(AdActionType.APP_INSTALL_SUCCESS, adInfo);

                        // Ensure have unregisterInstallReceiver first
                        unregisterInstallReceiver();
                        try {
                            CommonActionHandler.this.context.unregisterReceiver(packageReceiver);
                            packageReceiver = null;
                        } catch (IllegalArgumentException e) {
                            Logger.error(TAG, "Failed to unregister receiver", e);
                        }

                        // The launch is reported as deep-link success, as package-name success
                        // when no deep link is set, or as deep-link failure.
                        if(adInfo.shouldLaunchAfterInstall()){
                            AdActionType actionType;
                            if (tryOpenDeepLink(adInfo)) {
                                if (TextUtils.isEmpty(adInfo.getDeepLink())) {
                                    actionType = AdActionType.APP_LAUNCH_SUCCESS_PACKAGENAME;
                                } else {
                                    actionType = AdActionType.APP_LAUNCH_SUCCESS_DEEPLINK;
                                }
                            } else {
                                actionType = AdActionType.APP_LAUNCH_FAIL_DEEPLINK;
                            }

                            eventReporter.reportAction(actionType, adInfo);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
