// Stand-in for xUtils 2 com.lidroid.xutils.http.RequestParams: headers, query and form parameters,
// or one body entity.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> queryParams = new ArrayList<>();
    private final List<String[]> bodyParams = new ArrayList<>();
    private HttpEntity bodyEntity;

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    /** The headers as name/value pairs (used by HttpHandler). */
    public List<String[]> getHeaders() {
        return headers;
    }

    /** The query parameters, url-encoded as UTF-8 and joined by '&'; empty when there are none. */
    public String getQueryString() {
        return encode(queryParams);
    }

    /** The content type of the body: the entity's, else a url-encoded form. */
    public String getBodyContentType() {
        if (bodyEntity != null) {
            return bodyEntity.getContentType() == null ? null : bodyEntity.getContentType().getValue();
        }
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The body bytes: the entity's, or the form parameters url-encoded. */
    public byte[] getBody() throws IOException {
        if (bodyEntity != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bodyEntity.writeTo(out);
            return out.toByteArray();
        }
        return encode(bodyParams).getBytes("UTF-8");
    }

    // A null value is sent as "name=".
    private static String encode(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
                if (param[1] != null) {
                    sb.append(URLEncoder.encode(param[1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
