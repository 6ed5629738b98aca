/*
 * Contract for a recent-calls list: implementers replace, append, add or update CallThread rows,
 * report page or general errors, stop paging, reload and show an empty state, and expose a context
 * and MessengerManager.
 */
package com.elrato.messenger.voiceVideoCall.views;

import android.content.Context;

import com.elrato.messenger.MessengerManager;
import com.elrato.messenger.voiceVideoCall.calls.CallThread;

import java.util.List;

public interface RecentCallsView {

    void setCalls(List<CallThread> calls);

    void addCalls(List<CallThread> calls);

    void addCall(CallThread call);

    void updateCall(int position, CallThread call);

    void showPageError(String error);

    void showError(String error);

    void stopPaging();

    void notifyCallsChanged();

    void reloadCalls();

    void showNoCalls();

    Context getContext();

    MessengerManager getMessengerManager();

    List<Object> getItems();

}
