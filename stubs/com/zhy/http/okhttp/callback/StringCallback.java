package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Stands in for the StringCallback of hongyang's okhttputils (com.zhy:okhttputils), which is not
 * served here. Only the two callbacks the app implements are kept: {@link #onResponse} gets the
 * answer body as a String (typed Object, as the app's code overrides it) and {@link #onError} gets
 * the failed request and the cause. util.PacketLogger calls them on the main thread.
 */
public abstract class StringCallback {

    /** Turns a successful answer into the value handed to {@link #onResponse}: its body text. */
    public String parseNetworkResponse(Response response) throws IOException {
        return response.body().string();
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(Object response);
}
