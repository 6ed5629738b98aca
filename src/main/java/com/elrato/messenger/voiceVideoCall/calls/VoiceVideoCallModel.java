/*
 * Holds the state of one voice or video call in progress: the other party, the call type and
 * channel name, and flags for direction, progress and audio/video controls. The fields are public
 * and the setters only assign, so nothing here keeps the flags consistent with each other; callers
 * decide when to flip them. toString dumps every field for logging.
 */
package com.elrato.messenger.voiceVideoCall.calls;

import com.elrato.messenger.model.CustomerModel;

public class VoiceVideoCallModel {
    public String callType, channelName;
    public CustomerModel customer;
    /**
     * All flags start false except videoEnabled, which starts true, so a call begins with video on
     * unless changed.
     */
    public boolean outgoing = false;
    public boolean ongoing = false;
    public boolean callStarted = false;
    public boolean callPickedUp = false;
    public boolean ringing = false;
    public boolean callToneRinging = false;
    public boolean speakerOn = false;
    public boolean microphoneMuted = false;
    public boolean videoEnabled = true;


    /**
     * Leaves callType, channelName and customer null. setCustomer can fill customer later, but
     * callType and channelName have no setters and can only be set through the public fields.
     */
    public VoiceVideoCallModel() {
    }

    /**
     * Fixes direction, type, channel and peer; every progress and control flag keeps its default.
     */
    public VoiceVideoCallModel(boolean outgoing,
                               String callType, String channelName, CustomerModel customer) {
        this.outgoing = outgoing;
        this.callType = callType;
        this.channelName = channelName;
        this.customer = customer;
    }

    public void setCustomer(CustomerModel customer) {
        this.customer = customer;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public void setCallStarted(boolean callStarted) {
        this.callStarted = callStarted;
    }

    public boolean isCallStarted() {
        return callStarted;
    }

    public void setCallPickedUp(boolean callPickedUp) {
        this.callPickedUp = callPickedUp;
    }

    public boolean isCallPickedUp() {
        return callPickedUp;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public boolean isRinging() {
        return ringing;
    }

    public void setCallToneRinging(boolean callToneRinging) {
        this.callToneRinging = callToneRinging;
    }

    public boolean isCallToneRinging() {
        return callToneRinging;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setMicrophoneMuted(boolean microphoneMuted) {
        this.microphoneMuted = microphoneMuted;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public String getCallType() {
        return callType;
    }

    public String getChannelName() {
        return channelName;
    }

    public CustomerModel getCustomer() {
        return customer;
    }

    /**
     * The labels use isX-style names, which differ from the field names, so log searches must use
     * these labels.
     */
    @Override
    public String toString() {
        return "VoiceVideoCallModel{" +
                "callType='" + callType + '\'' +
                ", channelName='" + channelName + '\'' +
                ", isOutgoingCall=" + outgoing +
                ", isOngoingCall=" + ongoing +
                ", isCallStarted=" + callStarted +
                ", isCallPickedUp=" + callPickedUp +
                ", isRinging=" + ringing +
                ", isCallToneRinging=" + callToneRinging +
                ", isSpeakerOn=" + speakerOn +
                ", isMicroPhoneMuted=" + microphoneMuted +
                ", isVideoEnabled=" + videoEnabled +
                '}';
    }
}
