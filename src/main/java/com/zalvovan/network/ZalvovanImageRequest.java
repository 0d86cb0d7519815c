/*
 * Wraps Volley's ImageRequest so that each image fetch carries caller-supplied HTTP headers, which
 * Volley reads through getHeaders when it sends the request.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * A Volley image request that sends the given headers.
 */
public class ZalvovanImageRequest extends ImageRequest {
    private final Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener,
                                Response.ErrorListener errorListener) {
        // A max width and height of 0 make Volley decode the bitmap at its full size, so the scale
        // type has no effect here.
        super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
