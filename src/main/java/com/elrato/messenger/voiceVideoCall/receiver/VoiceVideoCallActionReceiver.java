/*
 * Handles the app's call action broadcasts by their action string. Hang-up and decline share one
 * path: cancel the call notification and post "call_event_close" on the call event bus. Answer
 * marks the stored call model as ongoing and picked up, then writes it back, joins the ongoing
 * call and starts the call duration.
 */
package com.elrato.messenger.voiceVideoCall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrato.messenger.utils.Logcat;
import com.elrato.messenger.utils.MessengerDatabaseUtils;
import com.elrato.messenger.utils.UserPrefs;
import com.elrato.messenger.voiceVideoCall.calls.VoiceVideoCallModel;
import com.elrato.messenger.voiceVideoCall.pip.CallEvent;
import com.elrato.messenger.voiceVideoCall.pip.CallEventBus;

public class VoiceVideoCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logcat.d(VoiceVideoCallActionReceiver.class, "onReceive, intent: " + intent);

        // Switching on a null string throws NullPointerException, so intents without an action are
        // dropped here.
        if (intent == null || intent.getAction() == null) return;

        MessengerDatabaseUtils messengerDBUtils = MessengerDatabaseUtils.getInstance();
        // Unknown actions match no case and do nothing.
        switch (intent.getAction()) {
            case "com.elrato.messenger.action_hang_up_call":
            case "com.elrato.messenger.action_decline_call":
                messengerDBUtils.cancelCallNotification(true);
                CallEventBus.getInstance().post(new CallEvent("call_event_close"));
                break;
            case "com.elrato.messenger.action_answer_call":
                // Answering reads the call model saved in UserPrefs, updates two flags and saves
                // it again before the join.
                VoiceVideoCallModel voiceVideoCallModel = UserPrefs.getVoiceVideoCallModel(context);
                voiceVideoCallModel.setOngoing(true);
                voiceVideoCallModel.setCallPickedUp(true);
                UserPrefs.setVoiceVideoCallModel(context, voiceVideoCallModel);
                messengerDBUtils.joinOngoingCall("com.elrato.messenger.action_answer_call");
                messengerDBUtils.startCallDuration();
                break;
        }
    }

}
