/*
 * Routes each incoming message to one Media3HostApi.Companion handler, chosen by a fixed action
 * code, and passes along the api, the raw message and the reply. The handlers cover player
 * creation, opening, play, pause, seeking, speed and disposal, track listing and selection for
 * video, audio and text, decoder modes and failures, diagnostics, background playback, and audio
 * effects such as channel mode, boost, night mode and equalizer presets.
 */
package net.cf.player;

public final class Media3HostApiAction implements p8.b_2 {
    /**
     * This is fixed at construction; action 9, for example, routes every message to seekTo2.
     */
    public final int action;
    public final Media3HostApi api;

    public Media3HostApiAction(Media3HostApi api, int action) {
        this.action = action;
        this.api = api;
    }

    @Override
    public final void e(Object message, k6.q_2 reply) {
        // One handler runs per message: each case returns at once, and the reply is handed through
        // for that handler to answer.
        switch (this.action) {
            case 0:
                Media3HostApi.Companion.setDecoderModes2(this.api, message, reply);
                return;
            case 1:
                Media3HostApi.Companion.forgetDecoderFailures2(this.api, message, reply);
                return;
            case 2:
                Media3HostApi.Companion.diagnostics2(this.api, message, reply);
                return;
            case 3:
                Media3HostApi.Companion.setBackgroundPlayback2(this.api, message, reply);
                return;
            case 4:
                Media3HostApi.Companion.setVideoEnabled2(this.api, message, reply);
                return;
            case 5:
                Media3HostApi.Companion.dispose2(this.api, message, reply);
                return;
            case 6:
                // Renumbering a case reroutes every instance built with that code to a different
                // handler.
                Media3HostApi.Companion.open2(this.api, message, reply);
                return;
            case 7:
                Media3HostApi.Companion.play2(this.api, message, reply);
                return;
            case 8:
                Media3HostApi.Companion.pause2(this.api, message, reply);
                return;
            case 9:
                Media3HostApi.Companion.seekTo2(this.api, message, reply);
                return;
            case 10:
                Media3HostApi.Companion.create2(this.api, message, reply);
                return;
            case 11:
                Media3HostApi.Companion.setSpeed2(this.api, message, reply);
                return;
            case 12:
                Media3HostApi.Companion.videoTracks2(this.api, message, reply);
                return;
            case 13:
                Media3HostApi.Companion.selectVideoTrack2(this.api, message, reply);
                return;
            case 14:
                Media3HostApi.Companion.audioTracks2(this.api, message, reply);
                return;
            case 15:
                Media3HostApi.Companion.selectAudioTrack2(this.api, message, reply);
                return;
            case 16:
                Media3HostApi.Companion.textTracks2(this.api, message, reply);
                return;
            case 17:
                Media3HostApi.Companion.selectTextTrack2(this.api, message, reply);
                return;
            case 18:
                Media3HostApi.Companion.audioEffects2(this.api, message, reply);
                return;
            case 19:
                Media3HostApi.Companion.setChannelMode2(this.api, message, reply);
                return;
            case 20:
                Media3HostApi.Companion.setAudioBoost2(this.api, message, reply);
                return;
            case 21:
                Media3HostApi.Companion.setNightMode2(this.api, message, reply);
                return;
            // This catches 22 and every other unlisted code, negatives included, so a stray code
            // applies an equalizer preset instead of failing.
            default:
                Media3HostApi.Companion.setEqualizerPreset2(this.api, message, reply);
                return;
        }
    }
}
