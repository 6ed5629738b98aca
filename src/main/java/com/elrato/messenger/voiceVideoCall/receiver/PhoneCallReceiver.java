/*
 * Derives call events from the sequence of telephony states, keeping the previous state, the
 * number, the start time and the direction in static fields between broadcasts. onReceive turns
 * each broadcast into a state, and onCallStateChanged compares it with the last one to pick which
 * abstract hook to call, so subclasses only implement the hooks.
 */
package com.elrato.messenger.voiceVideoCall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's call-state broadcasts into call events: a ringing line that is answered or
 * missed, and outgoing calls. Receives android.intent.action.PHONE_STATE and
 * android.intent.action.NEW_OUTGOING_CALL. The state is static because the system makes a new
 * receiver for every broadcast.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Starts at idle, and is idle again whenever the process starts anew.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast only records the dialed number, and the off-hook state that
        // follows reports the call with it.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A missing or unknown state text counts as idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    /**
     * Idle to ringing: an incoming call; ringing to off-hook: it was answered; idle to off-hook:
     * an outgoing call; back to idle: the call ended, or was missed if it only rang.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state raise no second event.
        if (state == lastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = true;
                    // The start time is reset to the moment of answering, so onIncomingCallEnded
                    // measures from the answer, while onMissedCall gets the time the line started
                    // ringing.
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                } else {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Example: idle, ringing, idle gives onIncomingCallStarted then onMissedCall,
                // while idle, ringing, off-hook, idle gives started, answered, then
                // onIncomingCallEnded.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    // Example: idle, off-hook, idle gives onOutgoingCallStarted and
                    // onOutgoingCallEnded, both with the number saved from NEW_OUTGOING_CALL.
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated after the hooks run, so the branches above always compare against the state from
        // before this broadcast.
        lastState = state;
    }

    public abstract void onIncomingCallStarted(Context context, String phoneNumber, Date callStartDate);

    public abstract void onIncomingCallEnded(Context context, String phoneNumber, Date callStartDate, Date callEndDate);

    public abstract void onIncomingCallAnswered(Context context, String phoneNumber, Date callStartDate);

    public abstract void onOutgoingCallStarted(Context context, String phoneNumber, Date callStartDate);

    public abstract void onOutgoingCallEnded(Context context, String phoneNumber, Date callStartDate, Date callEndDate);

    public abstract void onMissedCall(Context context, String phoneNumber, Date callStartDate);
}
