// Stand-in for xUtils 2 com.lidroid.xutils.exception.HttpException: a failed request; the message names its cause.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The HTTP status for an error answer, else 0. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
