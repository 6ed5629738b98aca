/*
 * Responds to device phone call state changes delivered through PhoneCallReceiver's callbacks,
 * mostly by logging them. When an incoming call is answered, it cancels the app's call
 * notification. When an outgoing call starts, it cancels that notification and posts
 * "call_event_close" on the call event bus so bus listeners can close the app's call screen. The
 * remaining callbacks only log, and none of them read the phone number or the dates.
 */
package com.elrato.messenger.voiceVideoCall.receiver;

import android.content.Context;

import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.voiceVideoCall.pip.CallEvent;
import com.elrato.messenger.voiceVideoCall.pip.CallEventBus;

import java.util.Date;

/****
 * Reacts to phone call state changes.
 */
public class CallReceiver extends PhoneCallReceiver {

    @Override
    public void onIncomingCallStarted(Context context, String phoneNumber, Date callStartDate) {
        Logcat.d(CallReceiver.class, "onIncomingCallStarted");
    }

    @Override
    public void onIncomingCallEnded(Context context, String phoneNumber, Date callStartDate, Date callEndDate) {
        Logcat.d(CallReceiver.class, "onIncomingCallEnded");
    }

    @Override
    public void onIncomingCallAnswered(Context context, String phoneNumber, Date callStartDate) {
        // A device call taking over means the app's call notification is no longer relevant.
        MessengerDatabaseUtils.getInstance().cancelCallNotification(true);
        Logcat.d(CallReceiver.class, "onIncomingCallAnswered");
    }

    @Override
    public void onOutgoingCallEnded(Context context, String phoneNumber, Date callStartDate, Date callEndDate) {
        Logcat.d(CallReceiver.class, "onOutgoingCallEnded");
    }

    @Override
    public void onOutgoingCallStarted(Context context, String phoneNumber, Date callStartDate) {
        MessengerDatabaseUtils.getInstance().cancelCallNotification(true);
        // The close event is posted only for outgoing calls, while an answered incoming call
        // cancels the notification alone.
        CallEventBus.getInstance().post(new CallEvent("call_event_close"));
        Logcat.d(CallReceiver.class, "onOutgoingCallStarted");
    }

    @Override
    public void onMissedCall(Context context, String phoneNumber, Date callStartDate) {
        Logcat.d(CallReceiver.class, "onMissedCall");
    }
}
