/*
 * Declares the operations of a recent-calls presenter: topic subscription, handling incoming
 * messages, paged call loading, deletion and release.
 */
package com.elrato.messenger.voiceVideoCall.presenter;

public interface CallChannelContract {

    void subscribe();

    void unsubscribe();

    void onMessage(String topic, String message);

    void loadCalls();

    void loadPage(int page);

    void deleteCall(int position, String callLogId);

    void release();

}
