// Stand-in for xUtils 2 com.lidroid.xutils.http.HttpHandler: one request run with HttpURLConnection on a
// worker thread; its callbacks are posted to the main looper.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpHandler<T> implements Runnable {

    private static final int TIMEOUT = 15 * 1000;
    // GET answers by URL: {time the entry expires (Long), body (String)}
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final String target;
    private final long expiry;
    private final RequestCallBack<T> callBack;

    /**
     * A request for send() (target null; GET answers are cached expiry ms) or for download() (target is
     * the file to write). The query parameters are appended to the URL here.
     */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target,
                       long expiry, RequestCallBack<T> callBack) {
        String query = params == null ? "" : params.getQueryString();
        this.url = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        this.method = method;
        this.params = params;
        this.target = target;
        this.expiry = expiry;
        this.callBack = callBack;
        callBack.setRequestUrl(this.url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Only onSuccess or onFailure is posted in this stub; xUtils also reports onStart and
        // onLoading progress and supports cancelling a request.
        final Object result;
        try {
            // A failed request is not retried here, whereas xUtils re-sends it up to its retry
            // count, three by default.
            result = target == null ? request() : download();
        } catch (Exception e) {
            final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(describe(e), e);
            post(() -> callBack.onFailure(error, error.getMessage()));
            return;
        }
        post(() -> callBack.onSuccess(new ResponseInfo<>((T) result)));
    }

    private String request() throws IOException, HttpException {
        boolean get = method == HttpRequest.HttpMethod.GET;
        // This cache has no size limit and is shared by every handler, unlike the size-limited LRU
        // HttpCache of xUtils.
        Object[] cached = get ? CACHE.get(url) : null;
        if (cached != null && (Long) cached[0] > System.currentTimeMillis()) {
            return (String) cached[1];
        }
        HttpURLConnection conn = open();
        try {
            if (!get) {
                byte[] body = params.getBody();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", params.getBodyContentType());
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            check(conn);
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                bytes = in.readAllBytes();
            }
            String charset = "UTF-8";
            String contentType = conn.getContentType();
            int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
            if (at >= 0) {
                charset = contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
            }
            String text = new String(bytes, charset);
            if (get && expiry > 0) {
                CACHE.put(url, new Object[]{System.currentTimeMillis() + expiry, text});
            }
            return text;
        } finally {
            conn.disconnect();
        }
    }

    // The whole file is fetched each time; a failed transfer leaves no partial file behind.
    private File download() throws IOException, HttpException {
        HttpURLConnection conn = open();
        File file = new File(target);
        try {
            check(conn);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method.name());
        if (params != null) {
            for (String[] header : params.getHeaders()) {
                conn.addRequestProperty(header[0], header[1]);
            }
        }
        return conn;
    }

    // Any status from 300 on is a failure whose message is the reason phrase.
    private static void check(HttpURLConnection conn) throws IOException, HttpException {
        int code = conn.getResponseCode();
        // The status code reaches the caller only through the fallback message in this stub; the
        // xUtils HttpException also carries it as its exception code.
        if (code >= 300) {
            String reason = conn.getResponseMessage();
            throw new HttpException(reason != null ? reason : "HTTP " + code);
        }
    }

    // The failure text the callers test: a time-out names ConnectTimeoutException (as the HTTP client
    // reported it), a refused connection's text contains "refused".
    private String describe(Exception e) {
        if (e instanceof SocketTimeoutException) {
            String host;
            try {
                host = new URL(url).getHost();
            } catch (IOException ignored) {
                host = url;
            }
            return "org.apache.http.conn.ConnectTimeoutException: Connect to " + host + " timed out";
        }
        return e.toString();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
