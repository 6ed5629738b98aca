/*
 * Wraps one event string that receivers post on the call event bus.
 */
package com.elrato.messenger.voiceVideoCall.pip;

public class CallEvent {
    public final String event;

    public CallEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
