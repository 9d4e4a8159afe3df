/*
 * Defers one CfDownloads send, using a captured context and id, until invoke runs; the action code
 * picks which send.
 */
package net.cf.player;

import android.content.Context;

public final class CfContextAction implements n9.a_2 {
    public final int action;
    /**
     * The context stays referenced for as long as this object lives.
     */
    public final Context context;
    public final String id;

    public CfContextAction(int action, Context context, String id) {
        this.action = action;
        this.context = context;
        this.id = id;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                return CfDownloads.sendPauseDownload(this.context, this.id);
            case 1:
                return CfDownloads.sendRemoveAfterGuard(this.context, this.id);
            // Every code other than 0 and 1, negatives included, sends a remove.
            default:
                return CfDownloads.sendRemoveDownload(this.context, this.id);
        }
    }
}
