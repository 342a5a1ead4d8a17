/*
 * Exercises the HTTP layer from three sides: BaseRequest's response checks and request signing
 * through a canned executor, HttpRequest's URL handling, and HttpUrlConnectionClient against real
 * loopback sockets. FixedRequest plugs a fixed-body HttpExecutor into the real execute, so each
 * case picks the response body and can inspect the request execute built. The client tests run a
 * JDK HttpServer on a free local port and a ServerSocket that never answers, so no request leaves
 * the machine.
 */
package com.miui.zeus.mimo.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.mimo.sdk.dispatch.model.AdResponse;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    /** A request whose executor answers with a fixed body, recording what it was handed. */
    private static class FixedRequest extends BaseRequest<AdResponse> {
        /**
         * Set inside the executor, so the signing test can read the parameters execute added
         * before sending.
         */
        HttpRequest sent;
        /**
         * When true, buildRequest returns null, which the first test expects execute to report as
         * ErrorType.EXCEPTION.
         */
        boolean buildNothing;

        FixedRequest() {
            super("http://api.adserver.example/union/fetchAds");
        }

        @Override
        protected HttpRequest buildRequest() {
            return buildNothing ? null : HttpRequest.create(url);
        }

        @Override
        protected AdResponse parse(String content) {
            try {
                // Any parse failure is turned into null rather than thrown; a body that is JSON
                // but not an object, such as "[1]", is expected to end as INVALID_RESPONSE.
                return AdResponse.parse(content);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected String getTag() {
            return "Fixed";
        }

        /**
         * Calls the real execute with an executor that answers status 200 and the given body as a
         * stream, or a null stream when body is null; appKey is passed through unchanged so the
         * signing test can leave it empty.
         */
        Result<AdResponse> run(final String body, String appKey) {
            return execute(new HttpExecutor() {
                @Override
                public HttpResponse execute(HttpRequest request) {
                    sent = request;
                    return new HttpResponse(200, 0, body == null ? null : new ByteArrayInputStream(body.getBytes()));
                }
            }, RuntimeEnvironment.getApplication(), appKey, "token");
        }
    }

    @Test
    public void baseRequestChecksTheBodyInOrder() {
        // The checks run in order: a null or empty body, then a body that is not the expected
        // object, then a nonzero status, then an empty ad list.
        assertEquals(ErrorType.NULL_RESPONSE, new FixedRequest().run(null, "key").getError());
        assertEquals(ErrorType.NULL_RESPONSE, new FixedRequest().run("", "key").getError());
        assertEquals(ErrorType.INVALID_RESPONSE, new FixedRequest().run("[1]", "key").getError());

        // A nonzero status fails even with ads present, yet the parsed response is still returned,
        // so callers can read the server code 2020.
        Result<AdResponse> refused = new FixedRequest().run("{\"status\":1,\"code\":2020,\"adInfos\":[{}]}", "key");
        assertEquals(ErrorType.SERVER, refused.getError());
        assertEquals(2020, refused.getData().getCode());

        // Status 0 with an empty adInfos array is not a success: it is NO_CONTENT.
        Result<AdResponse> empty = new FixedRequest().run("{\"status\":0,\"adInfos\":[]}", "key");
        assertEquals(ErrorType.NO_CONTENT, empty.getError());
        assertFalse(empty.isSuccess());

        Result<AdResponse> filled = new FixedRequest().run("{\"status\":0,\"adInfos\":[{}],\"config\":{}}", "key");
        assertTrue(filled.isSuccess());
        assertEquals(1, filled.getData().getAdArray().length());

        FixedRequest nothing = new FixedRequest();
        nothing.buildNothing = true;
        assertEquals(ErrorType.EXCEPTION, nothing.run("{}", "key").getError());
    }

    @Test
    public void signingCoversTheNonceAndAppKeyOnlyWithBoth() {
        FixedRequest signed = new FixedRequest();
        signed.run("{}", "key");
        String query = signed.sent.toString();
        // With an app key the query ends in nonce, appKey, sign in that order, and sign is 32
        // lowercase hex digits.
        assertTrue(query, query.matches(".*\\?nonce=\\w+&appKey=key&sign=[0-9a-f]{32}"));

        FixedRequest unsigned = new FixedRequest();
        // An empty app key leaves the nonce as the only parameter: neither appKey nor sign is
        // added.
        unsigned.run("{}", "");
        assertEquals(1, unsigned.sent.getParams().size());
        assertEquals("nonce", unsigned.sent.getParams().get(0).getKey());
    }

    @Test
    public void httpRequestSplitsHostAndPath() {
        // The host keeps its port and the path drops the query; a URL with no path still yields
        // its host.
        HttpRequest request = HttpRequest.create("https://ads.example:8080/union/fetch?x=1");
        assertEquals("ads.example:8080", request.getHost());
        assertEquals("/union/fetch", request.getPath());
        assertEquals("no-path.example", HttpRequest.create("http://no-path.example").getHost());

        HttpRequest get = HttpRequest.create("http://a.example/p");
        get.addParam("q", "a b&c");
        // GET parameters are form-encoded onto the URL: the space becomes + and & becomes %26.
        assertEquals("http://a.example/p?q=a+b%26c", get.buildUrl());
        HttpRequest query = HttpRequest.create("http://a.example/p?x=1");
        query.addParam("y", "2");
        // A URL that already has a query is extended with & rather than a second ?.
        assertEquals("http://a.example/p?x=1&y=2", query.buildUrl());
        // After switching to POST the parameters leave the URL, because they travel in the body,
        // as the client test shows.
        get.setMethod(HttpRequest.Method.POST);
        assertEquals("http://a.example/p", get.buildUrl());
    }

    @Test
    public void clientSendsAFormAndReadsOnly200() throws Exception {
        // Collects method, X-Test header and body of each request the handler receives.
        final StringBuilder seen = new StringBuilder();
        // Port 0 lets the OS choose a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seen.append(exchange.getRequestMethod()).append(' ')
                        .append(exchange.getRequestHeaders().getFirst("X-Test")).append(' ')
                        .append(new String(IoUtils.readBytes(exchange.getRequestBody()), "UTF-8"));
                if (exchange.getRequestURI().getPath().equals("/missing")) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The 200 reply is gzip-compressed and labelled with Content-Encoding, so
                    // reading back "hello" proves the client decompresses it.
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write("hello".getBytes("UTF-8"));
                    gzip.close();
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                    exchange.sendResponseHeaders(200, zipped.size());
                    exchange.getResponseBody().write(zipped.toByteArray());
                }
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpRequest post = HttpRequest.create(base + "/form");
            post.setMethod(HttpRequest.Method.POST);
            post.addHeader("X-Test", "yes");
            post.addParam("a", "1 2");
            post.addParam("empty", "");
            post.addParam("b", "é");
            HttpResponse response = new HttpUrlConnectionClient().execute(post);
            // Only the POST has reached the server by now, so seen holds just it: the empty
            // parameter is left out and é goes as its two UTF-8 bytes, percent-encoded.
            assertEquals("POST yes a=1+2&b=%C3%A9", seen.toString());
            assertEquals("hello", new String(IoUtils.readBytes(response.getStream()), "UTF-8"));

            HttpResponse missing = new HttpUrlConnectionClient().execute(HttpRequest.create(base + "/missing"));
            // A non-200 status is still returned as a response, but with a null stream.
            assertEquals(404, missing.getStatusCode());
            assertFalse(missing.isSuccess());
            assertNull(missing.getStream());
        } finally {
            server.stop(0);
        }
        // The server is stopped and nothing is expected to listen on port 1, so the connection
        // fails and execute returns null instead of throwing.
        assertNull(new HttpUrlConnectionClient().execute(HttpRequest.create("http://127.0.0.1:1/closed")));
    }

    @Test
    public void aPostToAServerThatNeverAnswersTimesOut() throws Exception {
        // With a backlog of 1 and no accept call, the connection can still be queued by the OS,
        // but nothing ever reads the request or answers it.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final HttpRequest post = HttpRequest.create("http://127.0.0.1:" + silent.getLocalPort() + "/form");
        post.setMethod(HttpRequest.Method.POST);
        post.addParam("a", "1");
        // Starts non-null so the final assertNull proves execute returned null, not that the
        // thread never assigned it.
        final HttpResponse[] response = {new HttpResponse(200, 0, null)};
        Thread call = new Thread(new Runnable() {
            @Override
            public void run() {
                // The second argument bounds how long execute waits; the call is expected to end
                // well inside the 5 s join below.
                response[0] = new HttpUrlConnectionClient().execute(post, 300);
            }
        });
        call.start();
        // join waits at most 5 s; a thread still alive afterwards means the client never gave up.
        call.join(5000);
        boolean hung = call.isAlive();
        // Closed before asserting, so a failing assertion does not leave the socket open.
        silent.close();
        assertFalse(hung);
        assertNull(response[0]);
    }
}
