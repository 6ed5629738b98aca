/*
 * Typed callback for OkHttpUtils.get, which separates reading the body from using the result.
 */
package com.garlavia.mobiapp.classes.common.utils.okhttp;

import java.io.IOException;

import okhttp3.Response;

/**
 * Callback of OkHttpUtils. parseNetworkResponse runs on OkHttp's thread; onResponse and onError
 * run on the main thread. tag is the request's tag, its URL.
 */
public abstract class OkHttpCallBack<T> {

    /**
     * Throwing IOException here sends the request to onError instead of onResponse.
     */
    public abstract T parseNetworkResponse(Response response, Object tag) throws IOException;

    public abstract void onResponse(T response, Object tag);

    public abstract void onError(Exception e, Object tag);
}
