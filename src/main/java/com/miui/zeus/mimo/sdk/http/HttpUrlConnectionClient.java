/*
 * Sends an HttpRequest over HttpURLConnection and wraps the reply in an HttpResponse, or returns
 * null when anything throws. A GET carries its parameters in the URL from buildUrl, while a POST
 * writes them as a form-encoded body; headers are copied onto the connection first. Loading the
 * class also replaces the process-wide default SSL socket factory, so each HttpsURLConnection
 * created afterwards gets the protocol restriction set up in the static block.
 */
package com.miui.zeus.mimo.sdk.http;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.Constants;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUrlConnectionClient implements HttpExecutor {
    /**
     * Used as both the connect timeout and the read timeout, each in the milliseconds
     * HttpURLConnection expects.
     */
    protected static final int DEFAULT_TIMEOUT = Constants.HTTP_TIMEOUT_UNIT * 3;

    static {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
                private SSLSocketFactory delegate;

                {
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    // Passing null for all three arguments uses the platform's default key
                    // managers, trust managers and random source.
                    ctx.init(null, null, null);
                    this.delegate = ctx.getSocketFactory();
                }

                // Enables only those of TLSv1.1, TLSv1.2 and TLSv1.3 that the socket supports; if
                // it supports none of them, the socket keeps its default protocols. Non-SSL
                // sockets pass through untouched.
                private Socket enableTls(Socket socket) {
                    if (socket != null && socket instanceof SSLSocket) {
                        SSLSocket sslSocket = (SSLSocket) socket;
                        List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
                        List<String> protocols = new ArrayList<String>();
                        for (String protocol : new String[]{"TLSv1.1", "TLSv1.2", "TLSv1.3"}) {
                            if (supported.contains(protocol)) {
                                protocols.add(protocol);
                            }
                        }
                        if (!protocols.isEmpty()) {
                            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
                        }
                    }

                    return socket;
                }

                // Each createSocket overload asks the TLS context's factory for the socket and
                // then applies enableTls, so no path skips the restriction.
                public Socket createSocket(Socket sock, String sockHost, int sockPort, boolean autoClose) throws IOException {
                    return this.enableTls(this.delegate.createSocket(sock, sockHost, sockPort, autoClose));
                }

                public Socket createSocket(String sockHost, int sockPort) throws IOException {
                    return this.enableTls(this.delegate.createSocket(sockHost, sockPort));
                }

                public Socket createSocket(String sockHost, int sockPort, InetAddress localSockAddr, int localSockPort) throws IOException {
                    return this.enableTls(this.delegate.createSocket(sockHost, sockPort, localSockAddr, localSockPort));
                }

                public Socket createSocket(InetAddress sockAddr, int sockPort) throws IOException {
                    return this.enableTls(this.delegate.createSocket(sockAddr, sockPort));
                }

                public Socket createSocket(InetAddress inetAddr, int sockPort, InetAddress localSockAddr, int localSockPort) throws IOException {
                    return this.enableTls(this.delegate.createSocket(inetAddr, sockPort, localSockAddr, localSockPort));
                }

                public String[] getSupportedCipherSuites() {
                    return this.delegate.getSupportedCipherSuites();
                }

                public String[] getDefaultCipherSuites() {
                    return this.delegate.getDefaultCipherSuites();
                }
            });
        } catch (KeyManagementException e) {
            // If the context cannot be created or initialised, the default factory is left as it
            // was.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    public HttpUrlConnectionClient() {
    }

    private void writeBody(HttpURLConnection connection, HttpRequest request) {
        OutputStreamWriter wr = null;

        try {
            // setDoOutput is set even when there are no parameters; a POST without parameters then
            // returns early and writes no body.
            connection.setDoOutput(true);
            List<HttpParam> params = request.getParams();
            if (params == null || params.size() <= 0) {
                return;
            }

            StringBuilder buf = new StringBuilder();
            int i = 0;

            while (true) {
                if (i >= params.size()) {
                    // i is reused to hold the buffer length; if every pair was dropped, the buffer
                    // is empty and an empty body is written.
                    i = buf.length();
                    if (i > 0) {
                        buf = buf.deleteCharAt(buf.length() - 1);
                    }

                    wr = new OutputStreamWriter(connection.getOutputStream());
                    wr.write(buf.toString());
                    wr.flush();
                    break;
                }

                HttpParam nvp = params.get(i);
                // Pairs with an empty key or value are dropped. Example: (a, "x y"), (b, ""), (c,
                // "1") builds "a=x+y&c=1&", and the trailing "&" is then removed, giving
                // "a=x+y&c=1".
                if (nvp != null && !TextUtils.isEmpty(nvp.getKey()) && !TextUtils.isEmpty(nvp.getValue())) {
                    buf.append(URLEncoder.encode(nvp.getKey(), "UTF8"));
                    buf.append("=");
                    buf.append(URLEncoder.encode(nvp.getValue(), "UTF8"));
                    buf.append("&");
                }

                ++i;
            }
        } catch (Exception e) {
            // A failure while writing is swallowed; execute still connects and reads a status.
            return;
        } finally {
            // wr is still null on the early return; closing the writer also closes the
            // connection's output stream.
            IoUtils.closeQuietly(wr);
        }
    }

    public HttpResponse execute(HttpRequest request) {
        return this.execute(request, DEFAULT_TIMEOUT);
    }

    /**
     * On success the connection is left open, because the returned stream reads from it;
     * ResourceDownloader calls this overload with its own timeout.
     */
    public HttpResponse execute(HttpRequest request, int timeout) {
        HttpURLConnection connection = null;
        try {
            // A null request makes buildUrl throw inside the try, so the method returns null.
            String requestUrl = request.buildUrl();
            connection = (HttpURLConnection) (new URL(requestUrl)).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            List<HttpParam> headers = request.getHeaders();
            Iterator<HttpParam> iterator;
            HttpParam header;
            if (headers != null) {
                iterator = headers.iterator();

                while (iterator.hasNext()) {
                    header = iterator.next();
                    // setRequestProperty replaces an earlier value for the same key, so of
                    // duplicate header keys the last one wins.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // The timeouts, method and body are set before connect, as HttpURLConnection needs;
            // writeBody already connects.
            connection.setRequestMethod(request.getMethod() == HttpRequest.Method.GET ? "GET" : "POST");
            if (request.getMethod() == HttpRequest.Method.POST) {
                this.writeBody(connection, request);
            }

            connection.connect();
            int statusCode = connection.getResponseCode();
            Logger.debug("URLClient", "statusCode:" + statusCode);
            // No body stream is returned for any status other than 200, including redirects or
            // error bodies; the connection is released.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return new HttpResponse(statusCode, 0L, null);
            } else {
                InputStream bodyStream = connection.getInputStream();
                // If Content-Encoding contains "gzip" in any letter case, the stream is wrapped in
                // GZIPInputStream; otherwise the raw stream is returned.
                if (!TextUtils.isEmpty(connection.getContentEncoding())) {
                    String encoding = connection.getContentEncoding().toLowerCase(Locale.getDefault());
                    if (!TextUtils.isEmpty(encoding) && encoding.indexOf("gzip") >= 0) {
                        bodyStream = new GZIPInputStream(connection.getInputStream());
                    }
                }

                // getContentLength returns -1 when the length is unknown, as with chunked replies.
                long contentLength = connection.getContentLength();
                return new HttpResponse(statusCode, contentLength, bodyStream);
            }
        } catch (Exception e) {
            // Any exception (a bad URL, a connect or read timeout, an I/O error) disconnects the
            // connection if one was opened and returns null, which callers treat as a failed
            // request.
            Logger.error("URLClient", "performRequest", e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
