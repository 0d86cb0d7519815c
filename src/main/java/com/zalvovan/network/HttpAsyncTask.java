package com.zalvovan.network;

import com.zalvovan.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One HTTP call whose text answer reaches the listener on the main thread. Codes: 0 success,
 * 65538 HTTP error status (the answer's body is handed on), 65539 no network, 65540 timeout.
 */
public class HttpAsyncTask {
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String content);
    }

    private final NetworkHelper<String> networkHelper;

    public HttpAsyncTask(String url, String method) {
        networkHelper = new NetworkHelper<>(url, method, NetworkHelper.getCONVERTER_STRING());
    }

    /**
     * A null key or value is left out.
     */
    public void addHeader(String key, String value) {
        if (key != null && value != null) {
            networkHelper.addHeader(key, value);
        }
    }

    public void setTimeoutSecond(int second) {
        networkHelper.setTimeoutSecond(second);
    }

    public void setRetryCount(int count) {
        networkHelper.setRetryCount(count);
    }

    public void setRetryMultiplier(float multiplier) {
        networkHelper.setRetryMultiplier(multiplier);
    }

    public void execute(HttpAsyncTaskListener listener) {
        execute(new HashMap<String, String>(), listener);
    }

    /**
     * GET sends the parameters in the query, other methods form-encoded in the body.
     */
    public void execute(Map<String, String> params, HttpAsyncTaskListener listener) {
        networkHelper.execute(params, callback(listener));
    }

    public void execute(JSONObject json, HttpAsyncTaskListener listener) {
        networkHelper.execute(json, callback(listener));
    }

    public void execute(byte[] content, HttpAsyncTaskListener listener) {
        networkHelper.execute(content, callback(listener));
    }

    private static Function2<Result, String, Unit> callback(final HttpAsyncTaskListener listener) {
        return new Function2<Result, String, Unit>() {
            @Override
            public Unit invoke(Result result, String content) {
                if (listener != null) listener.onReceive(result, content);
                return Unit.INSTANCE;
            }
        };
    }
}
