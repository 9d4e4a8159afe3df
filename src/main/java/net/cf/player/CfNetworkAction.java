/*
 * Defers a CfDownloads check on one captured request: kind 0 calls clearRetry and any other kind
 * calls isFreshLink, repeated each time invoke runs.
 */
package net.cf.player;

import z2.n_2;

public final class CfNetworkAction implements n9.a_2 {
    public final int kind;
    public final n_2 request;

    public CfNetworkAction(n_2 request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CfDownloads.clearRetry(this.request);
            default:
                return CfDownloads.isFreshLink(this.request);
        }
    }
}
