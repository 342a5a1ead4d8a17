/*
 * Robolectric tests of the ad request path from MimoAdInvoker.startRequest to the
 * AdRequestListener, run against AdServerStub loaded with ADS. Each request waits for either
 * callback and settles background work. It then checks the returned ads or error, the "r" result
 * of the latest diagnosis event, and the params the stub recorded. Other cases cut the network or
 * swap in a server that answers with HTML.
 */
package com.miui.zeus.mimo.sdk.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;


import com.google.gson.JsonObject;
import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.dispatch.model.AdRequest;
import com.miui.zeus.mimo.sdk.invoke.MimoAdInvoker;
import com.miui.zeus.mimo.sdk.utils.GsonHolder;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;
import com.miui.zeus.mimo.sdk.utils.error.ErrorInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class AdRequestPipelineTest {
    /**
     * A config block and two ads under "slot-1": an app ad with a video and a click monitor URL,
     * and an H5 ad.
     */
    private static final String ADS = "{\"config\":{\"refreshInterval\":30,\"carouselLimit\":5},"
            + "\"slot-1\":[{\"id\":11,\"videoUrl\":\"http://media.adserver.example/a.mp4\",\"packageName\":\"com.game.one\","
            + "\"clickMonitorUrls\":[\"http://m.example/c\"]},{\"id\":12,\"h5Url\":\"http://h5.example/page\"}]}";

    private AdServerStub server;
    private List<AdInfo> ads;
    private ErrorInfo error;

    @Before
    public void setUp() throws Exception {
        // Clears singletons so that MimoAdInvoker.getInstance builds a fresh invoker for this
        // test's application.
        TestSupport.reset();
        server = TestSupport.startServer(ADS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void request(String tagId) throws Exception {
        AdRequest request = new AdRequest();
        request.tagId = tagId;
        request.adsCount = 1;
        request.listener = new AdRequestListener() {
            @Override
            public void onSuccess(List<AdInfo> adInfos) {
                ads = adInfos;
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                error = errorInfo;
            }
        };
        MimoAdInvoker.getInstance().startRequest(request);
        // Polls until a callback has set ads or error; settle then drains the remaining executor
        // work before any assertion.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ads != null || error != null;
            }
        });
        TestSupport.settle();
    }

    private String lastDiagnosis() {
        List<Tracker.Event> events = TestSupport.events("systemadsolution_sdkdiagnosislog");
        // Takes the newest event, so each check sees the outcome of the latest request.
        return String.valueOf(events.get(events.size() - 1).action.params.get("r"));
    }

    @Test
    public void twoAdsComeBackWithTheirFieldsAndTheConfig() throws Exception {
        request("slot-1");

        assertEquals(2, ads.size());
        // The config values are read from the ad's Gson JSON tree, where the test expects them to
        // be copied onto each ad.
        JsonObject first = GsonHolder.getGson().toJsonTree(ads.get(0)).getAsJsonObject();
        assertEquals(11, ads.get(0).getAdId());
        assertEquals("http://media.adserver.example/a.mp4", ads.get(0).getUrl());
        assertEquals("com.game.one", ads.get(0).getPackageName());
        assertTrue(ads.get(0).isAppAd());
        assertEquals("http://h5.example/page", ads.get(1).getH5Url());
        assertEquals(30, first.get("refreshInterval").getAsLong());
        assertEquals(5, first.get("carouselLimit").getAsInt());
        assertEquals("request_success", lastDiagnosis());
        // what the request carried
        assertEquals("slot-1", server.requests.get(0).get("upId"));
        assertTrue(server.requests.get(0).get("clientInfo").contains("\"tagId\":\"slot-1\""));
        assertTrue(server.requests.get(0).containsKey("sign"));
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        request("slot-without-ads");
        assertEquals(AdErrorCode.ERROR_2001.code, error.getCode());
        assertEquals("request_error", lastDiagnosis());

        // Reset so that waitFor waits for the second request's callback instead of returning on
        // the first error.
        error = null;
        request("");
        // An empty tagId is refused with code 2020 and ERROR_2020's message.
        assertEquals(2020, error.getCode());
        assertEquals(AdErrorCode.ERROR_2020.message, error.getMessage());
        assertEquals("request_error", lastDiagnosis());
    }

    @Test
    public void noNetworkFailsWithoutARequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo is what NetworkUtils treats as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        request("slot-1");

        assertEquals("no network", error.getMessage());
        // The failure comes before anything is sent: the stub recorded no request.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aBodyThatIsNotJsonIsInvalid() throws Exception {
        // The stub is stopped so that only the HTML server can answer.
        server.stop();
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "<html>busy</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        plain.start();
        // The standard http.proxyHost and http.proxyPort properties point Java's HTTP proxy at the
        // HTML server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.getAddress().getPort()));
        try {
            request("slot-1");
        } finally {
            plain.stop(0);
        }
        // A 200 response whose body is not JSON is expected to fail with ERROR_3005.
        assertEquals(AdErrorCode.ERROR_3005.code, error.getCode());
        assertEquals("request_error", lastDiagnosis());
    }
}
