// Stand-in for Agora RTC's IRtcEngineEventHandler: the engine events the app overrides.
package io.agora.rtc;

/**
 * Events of RtcEngine. They arrive on the engine's worker thread.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * totalDuration is the time in the channel, in seconds.
     */
    public static class RtcStats {
        /**
         * The only field kept; the SDK's RtcStats also counts bytes, users and CPU use.
         */
        public int totalDuration;

        @Override
        public String toString() {
            return "RtcStats{totalDuration=" + totalDuration + '}';
        }
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
