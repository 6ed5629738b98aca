/*
 * One callback carrying the action string that VoiceVideoCallManager dispatched to its listeners.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives call actions dispatched by VoiceVideoCallManager.
 */
public interface VoiceVideoActionListener {

    void onVoiceVideoAction(String action);
}
