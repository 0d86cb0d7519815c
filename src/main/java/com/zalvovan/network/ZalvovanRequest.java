/*
 * A Volley request whose priority, headers, body and body type the caller sets, and whose raw
 * answer bytes become a String for the listener. Volley reads getHeaders, getBody and
 * getBodyContentType when it sends the request, so setBody and setBodyContentType must be called
 * before the request is added to a queue. parseNetworkResponse decodes the bytes on Volley's
 * worker thread, and deliverResponse hands the text to the listener on the delivery thread, which
 * is the main thread by default.
 */
package com.zalvovan.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request with the given priority, headers, body and content type; the answer is text.
 */
public class ZalvovanRequest extends Request<String> {
    private final Priority priority;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;
    private String bodyContentType;
    private byte[] body;

    public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * @param type e.g. "application/json"; empty leaves Volley's default
     */
    public void setBodyContentType(String type, String encoding) {
        // Example: ("application/json", "UTF-8") gives "application/json; charset=UTF-8"; a null
        // or empty type stores null, so getBodyContentType falls back to Volley's own default.
        bodyContentType = (type == null || type.isEmpty()) ? null : type + "; charset=" + encoding;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getBodyContentType() {
        return bodyContentType != null ? bodyContentType : super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // The charset named in the response's Content-Type header decides the decoding; UTF-8
            // is used when the header names none.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform's default charset instead of
            // failing the request.
            text = new String(response.data);
        }
        // The cache entry built from the response headers lets Volley's cache serve or revalidate
        // this answer later.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
