/*
 * Contract for a call-history screen: callers fill it with a customer, that customer's call logs
 * and the state of the call controls, read back its items and current CallThread, and show or hide
 * the empty state.
 */
package com.elrato.messenger.voiceVideoCall.views;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.voiceVideoCall.calls.CallLog;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;

import java.util.List;

public interface CallScreenView {

    void setCustomer(CustomerModel customer);

    void setCalls(List<CallLog> callLogs);

    void setCallControls(boolean byOtherUser, boolean blocked);

    List<Object> getItems();

    void showNoCalls();

    void hideNoCalls();

    CallThread getCurrentCall();

    Context getContext();

    MessengerManager getMessengerManager();

}
