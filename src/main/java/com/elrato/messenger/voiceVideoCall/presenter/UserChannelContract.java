/*
 * Declares subscription, message handling and call loading for a single call thread's screen.
 */
package com.elrato.messenger.voiceVideoCall.presenter;

public interface UserChannelContract {

    void subscribe();

    void unsubscribe();

    void onMessage(String topic, String message);

    void loadCalls();

    void loadPage(int page);

}
