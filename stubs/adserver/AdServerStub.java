// Stand-in for the ad server (a remote service that can't be had here): a small loopback HTTP
// server. POST /union/fetchAds answers from an ads file (a JSON object: upId -> array of ads, and
// an optional "config" object); every other path serves the file of that name from a media folder.
// The SDK reaches it unchanged through the JVM's http.proxyHost / http.proxyPort settings.
package adserver;

import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServerStub {
    /** The form fields of each ad request, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final JSONObject ads;
    private final File mediaDir;
    private HttpServer server;

    public AdServerStub(File adsFile, File mediaDir) throws Exception {
        this.ads = new JSONObject(new String(Files.readAllBytes(adsFile.toPath()), "UTF-8"));
        this.mediaDir = mediaDir;
    }

    /** Starts on a free loopback port and points the JVM's HTTP proxy settings at it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/union/fetchAds", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetchAds(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(mediaDir, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void fetchAds(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        requests.add(form);
        String upId = form.get("upId");
        JSONObject body = new JSONObject();
        try {
            if (upId == null || upId.isEmpty()) {
                body.put("status", 1);
                body.put("code", AdErrorCode.ERROR_2020.code);
                body.put("message", AdErrorCode.ERROR_2020.message);
            } else {
                JSONArray slotAds = ads.optJSONArray(upId);
                body.put("status", 0);
                body.put("code", 0);
                body.put("message", "");
                body.put("adInfos", slotAds == null ? new JSONArray() : slotAds);
                JSONObject config = ads.optJSONObject("config");
                body.put("config", config == null ? new JSONObject() : config);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, body.toString().getBytes("UTF-8"));
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(IoUtils.readBytes(in), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
