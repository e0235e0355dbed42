// Stand-in for xUtils 2 com.lidroid.xutils.HttpUtils: asynchronous requests and downloads (see HttpHandler).
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpUtils");
        thread.setDaemon(true);
        return thread;
    });
    // How long GET answers are kept (ms). As in xUtils it is shared: a value set stays for later instances.
    private static volatile long defaultExpiry = 60 * 1000;

    private long currentExpiry = defaultExpiry;

    public HttpUtils() {
    }

    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        defaultExpiry = expiry;
        currentExpiry = expiry;
        return this;
    }

    /** Starts the request on a worker thread; callBack gets the body as a String on the main thread. */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<>(method, url, params, null, currentExpiry, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    /**
     * Saves url to the file target on a worker thread; callBack gets that file. The file is fetched whole,
     * so autoResume and autoRename make no difference.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<>(HttpRequest.HttpMethod.GET, url, null, target, 0, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }
}
