/*
 * Routes each incoming message to one DownloadHostApi.Companion handler, chosen by a fixed action
 * code, and passes along the api, the raw message and the reply. The handlers span queue control
 * (enqueue, pause, resume, remove, listing), tuning and server limits, schedules and requirements,
 * storage location and moves, export to public storage, permissions, battery settings and app
 * restart. Each instance is bound to one handler for its whole life.
 */
package net.cf.player;

public final class DownloadHostApiAction implements p8.b_2 {
    /**
     * This is set once in the constructor; action 10, for example, sends every message to
     * handleEnqueue, and action 14 sends every message to handlePauseAll.
     */
    public final int action;
    public final DownloadHostApi api;

    public DownloadHostApiAction(DownloadHostApi api, int action) {
        this.action = action;
        this.api = api;
    }

    @Override
    public final void e(Object message, k6.q_2 reply) {
        // Each case returns right after its handler, so a message reaches exactly one handler, and
        // answering the reply is left to that handler.
        switch (this.action) {
            case 0:
                DownloadHostApi.Companion.handleRestartApp(this.api, message, reply);
                return;
            case 1:
                DownloadHostApi.Companion.handleExportToPublic(this.api, message, reply);
                return;
            case 2:
                DownloadHostApi.Companion.handleSetTuning(this.api, message, reply);
                return;
            case 3:
                DownloadHostApi.Companion.handleUriExists(this.api, message, reply);
                return;
            case 4:
                DownloadHostApi.Companion.handleDeletePublic(this.api, message, reply);
                return;
            case 5:
                DownloadHostApi.Companion.handleHasPermission(this.api, message, reply);
                return;
            case 6:
                DownloadHostApi.Companion.handleRequestPermission(this.api, message, reply);
                return;
            case 7:
                DownloadHostApi.Companion.handleSetServerLimits(this.api, message, reply);
                return;
            case 8:
                DownloadHostApi.Companion.handleSetSchedule(this.api, message, reply);
                return;
            case 9:
                DownloadHostApi.Companion.handleIsBatteryUnrestricted(this.api, message, reply);
                return;
            case 10:
                // Renumbering any case reroutes every message sent through an instance built with
                // that code to a different handler.
                DownloadHostApi.Companion.handleEnqueue(this.api, message, reply);
                return;
            case 11:
                DownloadHostApi.Companion.handleOpenBatterySettings(this.api, message, reply);
                return;
            case 12:
                DownloadHostApi.Companion.handlePrewarm(this.api, message, reply);
                return;
            case 13:
                DownloadHostApi.Companion.handlePause(this.api, message, reply);
                return;
            case 14:
                DownloadHostApi.Companion.handlePauseAll(this.api, message, reply);
                return;
            case 15:
                DownloadHostApi.Companion.handleResumeStopped(this.api, message, reply);
                return;
            case 16:
                DownloadHostApi.Companion.handleRemove(this.api, message, reply);
                return;
            case 17:
                DownloadHostApi.Companion.handleAll(this.api, message, reply);
                return;
            case 18:
                DownloadHostApi.Companion.handleResumeAll(this.api, message, reply);
                return;
            case 19:
                DownloadHostApi.Companion.handleSetRequirements(this.api, message, reply);
                return;
            case 20:
                DownloadHostApi.Companion.handleSetMaxParallel(this.api, message, reply);
                return;
            case 21:
                DownloadHostApi.Companion.handleStorage(this.api, message, reply);
                return;
            case 22:
                DownloadHostApi.Companion.handleMoveStorage(this.api, message, reply);
                return;
            // This catches 23 and every unlisted code, negatives included, so an out-of-range code
            // becomes a request to set the storage location rather than an error.
            default:
                DownloadHostApi.Companion.handleSetStorageLocation(this.api, message, reply);
                return;
        }
    }
}
