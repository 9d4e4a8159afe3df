/*
 * Adapts one CfDownloads call that takes an id and one argument into a single-argument function,
 * and the action code picks which call.
 */
package net.cf.player;

public final class CfDownloadsAction implements n9.l_2 {
    public final int action;
    public final String id;

    public CfDownloadsAction(String id, int action) {
        this.action = action;
        this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
        // Code 0 expects an Integer and every other code a z2.i_2; any code above 3 falls through
        // to removeFromManager, and a wrong argument type throws ClassCastException.
        switch (this.action) {
            case 0:
                return CfDownloads.recordThrottle2((Integer) obj, this.id);
            case 1:
                return CfDownloads.pauseInManager(this.id, (z2.i_2) obj);
            case 2:
                return CfDownloads.dropFromManager(this.id, (z2.i_2) obj);
            case 3:
                return CfDownloads.forgetInManager(this.id, (z2.i_2) obj);
            default:
                return CfDownloads.removeFromManager(this.id, (z2.i_2) obj);
        }
    }
}
