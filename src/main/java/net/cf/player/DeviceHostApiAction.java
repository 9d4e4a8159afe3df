/*
 * Routes each incoming message to one DeviceHostApi.Companion handler, chosen by an action code
 * fixed at construction, and passes along the api, the raw message and the reply object. The codes
 * cover brightness, picture-in-picture, volume and volume keys, keeping the screen on, thermal and
 * power state, exit info, file pickers, network state, device info and rotation. One instance
 * serves one handler for its whole life.
 */
package net.cf.player;

public final class DeviceHostApiAction implements p8.b_2 {
    /**
     * This never changes after construction; action 7, for example, sends every message to
     * dispatchThermalStatus.
     */
    public final int action;
    public final DeviceHostApi api;

    public DeviceHostApiAction(DeviceHostApi api, int action) {
        this.action = action;
        this.api = api;
    }

    @Override
    public final void e(Object message, k6.q_2 reply) {
        // Each case returns right after its handler, so exactly one handler runs for each message
        // and nothing runs after it.
        switch (this.action) {
            case 0:
                // The reply is passed on untouched, and both decoding the message and answering
                // the reply are left to the handler.
                DeviceHostApi.Companion.dispatchBrightness(this.api, message, reply);
                return;
            case 1:
                DeviceHostApi.Companion.dispatchEnterPip(this.api, message, reply);
                return;
            case 2:
                DeviceHostApi.Companion.dispatchSetBrightness(this.api, message, reply);
                return;
            case 3:
                DeviceHostApi.Companion.dispatchSetAutoPip(this.api, message, reply);
                return;
            case 4:
                DeviceHostApi.Companion.dispatchVolume(this.api, message, reply);
                return;
            case 5:
                DeviceHostApi.Companion.dispatchSetVolume(this.api, message, reply);
                return;
            case 6:
                DeviceHostApi.Companion.dispatchKeepScreenOn(this.api, message, reply);
                return;
            case 7:
                DeviceHostApi.Companion.dispatchThermalStatus(this.api, message, reply);
                return;
            case 8:
                DeviceHostApi.Companion.dispatchPowerSaveMode(this.api, message, reply);
                return;
            case 9:
                DeviceHostApi.Companion.dispatchLastExitInfo(this.api, message, reply);
                return;
            case 10:
                DeviceHostApi.Companion.dispatchPickSubtitleFile(this.api, message, reply);
                return;
            case 11:
                DeviceHostApi.Companion.dispatchIsMetered(this.api, message, reply);
                return;
            case 12:
                DeviceHostApi.Companion.dispatchPickFontFile(this.api, message, reply);
                return;
            case 13:
                DeviceHostApi.Companion.dispatchDeviceInfo(this.api, message, reply);
                return;
            case 14:
                DeviceHostApi.Companion.dispatchCaptureVolumeKeys(this.api, message, reply);
                return;
            case 15:
                DeviceHostApi.Companion.dispatchLockVolumeKeys(this.api, message, reply);
                return;
            case 16:
                DeviceHostApi.Companion.dispatchPipSupported(this.api, message, reply);
                return;
            case 17:
                DeviceHostApi.Companion.dispatchVpnActive(this.api, message, reply);
                return;
            case 18:
                DeviceHostApi.Companion.dispatchRotationLocked(this.api, message, reply);
                return;
            case 19:
                DeviceHostApi.Companion.dispatchDisplayRotation(this.api, message, reply);
                return;
            // This catches 20 and every code not listed, negatives included, so a code outside 0
            // to 19 becomes a screen rotation request instead of an error.
            default:
                DeviceHostApi.Companion.dispatchSetScreenRotation(this.api, message, reply);
                return;
        }
    }
}
