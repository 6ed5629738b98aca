/*
 * Six callbacks for remote users joining, leaving, muting and showing first video, and for joining
 * a channel; implementers must switch to the main thread before touching views.
 */
package com.elrato.messenger.interfaces;

/**
 * Events of the call engine, forwarded by VoiceVideoCallManager. They arrive off the main thread.
 */
public interface CallEventListener {

    void onUserJoined(int uid, int elapsed);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onRemoteAudioMuteChanged(int uid, boolean muted);

    void onRemoteVideoMuteChanged(int uid, boolean muted);

    void onJoinChannelSuccess(String channel, String uid);

    void onUserOffline(int uid, int reason);
}
