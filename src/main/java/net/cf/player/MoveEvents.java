/*
 * Delivers StorageMoveMessage values to the sink supplied by the latest onListen. emit may be
 * called from any thread because it posts to the main looper. The sink is read only when the post
 * runs, so a message emitted just before onCancel is dropped.
 */
package net.cf.player;

import android.os.Handler;
import android.os.Looper;

final class MoveEvents extends StorageMovesStreamHandler {
    private final Handler main = new Handler(Looper.getMainLooper());
    private PigeonEventSink<StorageMoveMessage> sink;

    public static void dispatchMove(MoveEvents moveEvents, StorageMoveMessage storageMoveMessage) {
        PigeonEventSink<StorageMoveMessage> pigeonEventSink = moveEvents.sink;
        if (pigeonEventSink != null) {
            pigeonEventSink.success(storageMoveMessage);
        }
    }

    public final void emit(StorageMoveMessage storageMoveMessage) {
        this.main.post(() -> dispatchMove(this, storageMoveMessage));
    }

    @Override
    public void onCancel(Object arguments) {
        this.sink = null;
    }

    @Override
    public void onListen(Object arguments, PigeonEventSink<StorageMoveMessage> pigeonEventSink) {
        this.sink = pigeonEventSink;
    }
}
