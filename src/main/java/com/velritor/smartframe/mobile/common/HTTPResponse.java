/*
 * Plain bean for one reply, with a getter and setter for each field; status and msg are Strings,
 * so compare status as text, and T is the payload type that the caller parses into data.
 */
package com.velritor.smartframe.mobile.common;

/**
 * The reply envelope {status, msg, data}; status "0" is success.
 */
public class HTTPResponse<T> {

    private String status;
    private String msg;
    private T data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
