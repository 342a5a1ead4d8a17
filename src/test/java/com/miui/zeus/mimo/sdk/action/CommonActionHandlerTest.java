/*
 * Robolectric tests of how CommonActionHandler reacts to an ad click: opening a deep link,
 * launching or downloading the advertised app, or sending the user to a market or an H5 page, and
 * reporting each step. Each test fakes installed packages and intent filters in the shadow package
 * manager, then clicks and waits for background work. It then drains the started activities and
 * the "clicks" analytics events. Reported actions are compared as sorted lists because reports go
 * out in parallel.
 */
package com.miui.zeus.mimo.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.download.DownloadListener;
import com.miui.zeus.mimo.sdk.download.DownloadTask;
import com.miui.zeus.mimo.sdk.report.MonitorAdTracker;
import com.miui.zeus.mimo.sdk.utils.GsonHolder;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class CommonActionHandlerTest {
    private static final String PKG = "com.game.one";
    /**
     * Points at game.apk, which setUp places in the stub server's media folder.
     */
    private static final String APK = "http://media.adserver.example/game.apk";

    private Application app;
    private ShadowPackageManager packages;
    private CommonActionHandler<AdInfo> handler;
    private AdServerStub server;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Clears singletons that an earlier test's application left in static fields.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // Makes startActivity throw when no activity matches, as on a device, so an unhandled deep
        // link fails and the handler's fallbacks run.
        shadowOf(app).checkActivities(true);
        // This tracker logs under the "clicks" key that reported() reads.
        handler = new CommonActionHandler<AdInfo>(app, new MonitorAdTracker<AdInfo>(app, "clicks"));
        server = TestSupport.startServer("{}", "game.apk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AdInfo ad(String json) {
        // Uses the SDK's shared Gson, so the JSON keys must match AdInfo's serialized names.
        return GsonHolder.getGson().fromJson(json, AdInfo.class);
    }

    private void install(String pkg, int versionCode, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages.installPackage(info);
        // The launcher entry gives the package a MAIN/LAUNCHER activity to resolve; without it the
        // package is installed but has nothing to launch.
        if (launcher) {
            handles(pkg, new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        }
    }

    private void handles(String pkg, IntentFilter filter, String category) {
        // The category is part of the class name, so one package gets separate launcher and
        // browsable activities, for example "com.game.one.Mainandroid.intent.category.LAUNCHER".
        ComponentName component = new ComponentName(pkg, pkg + ".Main" + category);
        packages.addActivityIfNotPresent(component);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
    }

    private void handlesScheme(String pkg, String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // A browsable VIEW filter with DEFAULT and the scheme, which is what an implicit deep-link
        // intent has to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        handles(pkg, filter, Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Records only start, failure and success; progress and cancellation are ignored.
     */
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onDownloadStarted(DownloadTask task) {
            heard.add("started");
        }

        @Override
        public void onDownloadFailed(DownloadTask task) {
            heard.add("failed");
        }

        @Override
        public void onDownloadProgress(DownloadTask task, int percent) {
        }

        @Override
        public void onDownloadSucceeded(DownloadTask task, String path) {
            heard.add("succeeded " + path);
        }

        @Override
        public void onDownloadCancelled(DownloadTask task) {
        }
    };

    private void click(AdInfo ad) throws Exception {
        handler.onAdClick(ad, null);
        // Waits for the executor to drain and then runs the main looper, so the click's reports
        // and started activities are in place.
        TestSupport.settle();
    }

    /** The actions reported since the last call, sorted: reports are sent in parallel. */
    private List<String> reported() {
        List<String> actions = new ArrayList<String>();
        for (Tracker.Event event : TestSupport.events("clicks")) {
            actions.add(String.valueOf(event.action.params.get("e")));
        }
        Tracker.EVENTS.clear();
        Collections.sort(actions);
        return actions;
    }

    private static List<String> sorted(String... actions) {
        List<String> list = new ArrayList<String>(Arrays.asList(actions));
        // Expected lists are sorted the same way, so comparisons ignore order but still count
        // repeats.
        Collections.sort(list);
        return list;
    }

    private List<Intent> started() {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    @Test
    public void anInstalledAppOpensItsDeepLink() throws Exception {
        install(PKG, 1, true);
        handlesScheme(PKG, "gameone");

        click(ad("{\"id\":1,\"packageName\":\"" + PKG + "\",\"deeplink\":\"gameone://level/3\"}"));

        List<Intent> intents = started();
        // Exactly one start: the deep link, pinned to the app's package, with no fallback launch.
        assertEquals(1, intents.size());
        assertEquals(Uri.parse("gameone://level/3"), intents.get(0).getData());
        assertEquals(PKG, intents.get(0).getPackage());
        assertEquals(sorted("APP_LAUNCH_SUCCESS_DEEPLINK"), reported());
    }

    @Test
    public void anInstalledAppFallsBackToItsPackageAndStopsTryingPastTheLimit() throws Exception {
        install(PKG, 1, true);
        AdInfo unhandled = ad("{\"id\":2,\"packageName\":\"" + PKG + "\",\"deeplink\":\"nobody://x\"}");
        click(unhandled);
        // The fallback is the launcher component built by install(), reported as both a start and
        // a success by package name.
        assertEquals(new ComponentName(PKG, PKG + ".Main" + Intent.CATEGORY_LAUNCHER), started().get(0).getComponent());
        assertEquals(sorted("APP_LAUNCH_START_PACKAGENAME", "APP_LAUNCH_SUCCESS_PACKAGENAME"), reported());

        AdInfo noLink = ad("{\"id\":3,\"packageName\":\"" + PKG + "\"}");
        click(noLink);
        // Without a deep link the app is launched directly, and only the success is reported.
        assertEquals(Intent.ACTION_MAIN, started().get(0).getAction());
        assertEquals(sorted("APP_LAUNCH_SUCCESS_PACKAGENAME"), reported());

        // These are ad 3's second and third clicks; they are drained below so the last check sees
        // only the fourth.
        click(noLink);
        click(noLink);
        started();
        reported();
        click(noLink);
        // The fourth click of ad 3, the fifth launch of this package overall, starts no activity,
        // yet one APP_LAUNCH_SUCCESS_PACKAGENAME report is still expected.
        assertTrue(started().isEmpty());
        assertEquals(sorted("APP_LAUNCH_SUCCESS_PACKAGENAME"), reported());
    }

    @Test
    public void aMissingAppGoesToTheMarketOrElseItsPage() throws Exception {
        AdInfo ad = ad("{\"id\":4,\"packageName\":\"" + PKG + "\",\"downloadUrl\":\"market://details?id=" + PKG
                + "\",\"h5Url\":\"http://h5.example/game\",\"passBack\":\"pb\"}");
        // The market package is installed with version code 1914669 and no market-scheme handler,
        // and the click opens the H5 page.
        install("com.xiaomi.market", 1914669, false);
        click(ad);
        Intent page = started().get(0);
        // The page goes to WebViewActivity with the url, a fixed "mimosdk_adfeedback" config and
        // the ad's passBack as extras.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://h5.example/game", page.getStringExtra("url"));
        assertEquals("mimosdk_adfeedback", page.getStringExtra("config"));
        assertEquals("pb", page.getStringExtra("passBack"));
        assertEquals(sorted("APP_H5_LAUNCH_START"), reported());

        // Building the activity from that intent checks that the WebView, the content frame's
        // first child, loaded the url.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://h5.example/game", shadowOf(webView).getLastLoadedUrl());

        // With version code 1914670 and a market-scheme handler, the same click goes to the market
        // with the downloadUrl and reports nothing.
        install("com.xiaomi.market", 1914670, false);
        handlesScheme("com.xiaomi.market", "market");
        click(ad);
        Intent market = started().get(0);
        assertEquals("com.xiaomi.market", market.getPackage());
        assertEquals(Uri.parse("market://details?id=" + PKG), market.getData());
        assertTrue(reported().isEmpty());
    }

    @Test
    public void aMissingAppWithNoLinkIsDownloadedInstalledAndLaunched() throws Exception {
        // A fake package installer that accepts content URIs of the APK MIME type.
        IntentFilter installer = new IntentFilter(Intent.ACTION_VIEW);
        installer.addDataScheme("content");
        installer.addDataType("application/vnd.android.package-archive");
        handles("com.android.packageinstaller", installer, Intent.CATEGORY_DEFAULT);
        click(ad("{\"id\":5,\"packageName\":\"" + PKG + "\",\"apkUrl\":\"" + APK + "\",\"launchAfterInstall\":true}"));

        // Download start, download success and install start all arrive within the single settle
        // in click().
        assertEquals(sorted("APP_START_DOWNLOAD", "APP_DOWNLOAD_SUCCESS", "APP_INSTALL_START"), reported());
        Intent install = started().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI, downloads/<package>.apk, under the
        // org.cocos2dx.javascript.fileprovider authority.
        assertEquals("content://org.cocos2dx.javascript.fileprovider/downloads/" + PKG + ".apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        install(PKG, 1, true);
        // Installing the package and broadcasting PACKAGE_ADDED simulates the installer finishing.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG));
        app.sendBroadcast(added);
        TestSupport.settle();
        // settle returns once the executor is empty and then idles the looper, so executor work
        // queued during that idling is caught by this second call.
        TestSupport.settle();
        // With launchAfterInstall set, the test expects an install success, a launch by package
        // name and a MAIN intent.
        assertEquals(sorted("APP_INSTALL_SUCCESS", "APP_LAUNCH_SUCCESS_PACKAGENAME"), reported());
        assertEquals(Intent.ACTION_MAIN, started().get(0).getAction());
    }

    @Test
    public void aSecondTapWhileDownloadingStartsNothingAndAFailedFetchIsReported() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free loopback port; the handler holds each request until the latch opens,
        // then answers 404 with no body.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        slow.start();
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        AdInfo ad = ad("{\"id\":6,\"packageName\":\"" + PKG + "\",\"apkUrl\":\"" + APK + "\"}");
        try {
            handler.onAdClick(ad, null);
            // Waits for the first "clicks" event, the download start, so the second tap lands
            // while the fetch is blocked.
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !TestSupport.events("clicks").isEmpty();
                }
            });
            handler.onAdClick(ad, null);
            // Gives the second tap time to act before the fetch is released and fails with 404.
            Thread.sleep(200);
            release.countDown();
            TestSupport.settle();
        } finally {
            slow.stop(0);
        }
        // One start and one failure: the second tap began no second download, and nothing was
        // launched.
        assertEquals(sorted("APP_START_DOWNLOAD", "APP_DOWNLOAD_FAIL"), reported());
        assertTrue(started().isEmpty());
    }

    @Test
    public void theMarketsInstallResultReachesTheListenerUntilDestroy() throws Exception {
        // A market downloadUrl with a listener; after the click, two receivers are expected to be
        // registered.
        handler.onAdClick(ad("{\"id\":7,\"packageName\":\"" + PKG + "\",\"downloadUrl\":\"market://details?id=" + PKG + "\"}"), listener);
        TestSupport.settle();
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        for (String pkg : new String[]{"com.other", PKG}) {
            Intent result = new Intent("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT");
            result.putExtra("packageName", pkg);
            result.putExtra("errorCode", 0);
            app.sendBroadcast(result);
        }
        TestSupport.settle();
        // Only this package's result reaches the listener, as a success with a null path; the
        // other package's result is ignored.
        assertEquals(Arrays.asList("succeeded null"), heard);

        // destroy() is expected to unregister every receiver.
        handler.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aNonAppAdOpensItsDeepLinkOrItsPage() throws Exception {
        // Only the shop scheme has a handler; the ad carries both a deep link and a page.
        handlesScheme("com.shop", "shop");
        click(ad("{\"id\":8,\"deeplink\":\"shop://item\",\"h5Url\":\"http://h5.example/item\"}"));
        assertEquals(Uri.parse("shop://item"), started().get(0).getData());
        assertEquals(sorted("APP_LAUNCH_SUCCESS_DEEPLINK"), reported());

        // An unhandled deep link falls back to the h5Url in WebViewActivity.
        click(ad("{\"id\":9,\"deeplink\":\"nobody://item\",\"h5Url\":\"http://h5.example/item\"}"));
        assertEquals(WebViewActivity.class.getName(), started().get(0).getComponent().getClassName());

        handlesScheme("com.android.browser", "http");
        // linkType "browser" sends the page to the browser package, with no explicit component.
        click(ad("{\"id\":10,\"h5Url\":\"http://h5.example/item\",\"linkType\":\"browser\"}"));
        Intent browser = started().get(0);
        assertEquals(Uri.parse("http://h5.example/item"), browser.getData());
        assertEquals("com.android.browser", browser.getPackage());
        assertNull(browser.getComponent());

        // An h5Url with a non-http scheme goes to the app that handles that scheme.
        click(ad("{\"id\":11,\"h5Url\":\"shop://page\"}"));
        assertEquals(Uri.parse("shop://page"), started().get(0).getData());
        // Clicks 9 to 11 each report one H5 launch start; ad 8's report was drained at the first
        // check.
        assertEquals(sorted("APP_H5_LAUNCH_START", "APP_H5_LAUNCH_START", "APP_H5_LAUNCH_START"), reported());
    }
}
