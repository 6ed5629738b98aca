/*
 * Callbacks built on this class receive each response's whole body as one String; the tag is
 * ignored.
 */
package com.garlavia.mobiapp.classes.common.utils.okhttp;

import java.io.IOException;

import okhttp3.Response;

public abstract class StringCallback extends OkHttpCallBack<String> {

    @Override
    public String parseNetworkResponse(Response response, Object tag) throws IOException {
        return response.body().string();
    }
}
