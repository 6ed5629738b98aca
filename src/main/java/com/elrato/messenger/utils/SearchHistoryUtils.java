/*
 * Cancels OkHttp calls by their request tag and drops the tag from the shared registry
 * Constants.RUNNING_API_REQUEST, which maps each tag to the MessengerApiClient that sent it.
 * cancelRequests looks up each tag's client there and hands the pair to cancelRunningRequest.
 */
package com.elrato.messenger.utils;

import com.elrato.messenger.Constants;

import java.util.List;

import okhttp3.Call;

/**
 * Cancels requests registered in Constants.RUNNING_API_REQUEST and removes them from it.
 */
public class SearchHistoryUtils {

    /**
     * Cancels the client's queued and running calls tagged with tag, and forgets the tag.
     */
    public static void cancelRunningRequest(MessengerApiClient client, String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        // The tag is removed even when no call matched, so a later cancelRequests call with the
        // same tag finds no client and skips it.
        Constants.RUNNING_API_REQUEST.remove(tag);
    }

    /**
     * Cancels every registered request whose tag is in tags.
     */
    public static void cancelRequests(List<String> tags) {
        for (String tag : tags) {
            MessengerApiClient client = Constants.RUNNING_API_REQUEST.get(tag);
            if (client != null) {
                cancelRunningRequest(client, tag);
            }
        }
    }
}
