/*
 * Holds one shared publish subject that fans call events out to every current subscriber, and
 * getInstance lazily creates the single bus.
 */
package com.elrato.messenger.voiceVideoCall.pip;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide bus for call events. Subscribers get the events posted after they subscribed.
 */
public class CallEventBus {

    private static CallEventBus instance;

    /**
     * Serialized so that post may be called from several threads at once without breaking the
     * stream's ordering rules.
     */
    private final Subject<CallEvent> events = PublishSubject.<CallEvent>create().toSerialized();

    public static synchronized CallEventBus getInstance() {
        if (instance == null) {
            instance = new CallEventBus();
        }
        return instance;
    }

    public void post(CallEvent event) {
        events.onNext(event);
    }

    public Observable<CallEvent> toObservable() {
        return events;
    }
}
