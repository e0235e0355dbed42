// Stand-in for xUtils 2 com.lidroid.xutils.http.ResponseInfo: the result of a successful request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    /** The body as text for send(), the saved file for download(). */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
