// Stand-in for xUtils 2 com.lidroid.xutils.exception.HttpException: a failed request; the message names its cause.
package com.lidroid.xutils.exception;

/**
 * Unlike xUtils, this exception holds no status code.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
