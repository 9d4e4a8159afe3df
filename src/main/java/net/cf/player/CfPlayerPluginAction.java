/*
 * Forwards one value to a static CfPlayerPlugin handler together with the captured plugin,
 * unboxing the value to the type that handler takes; the action code picks the handler.
 */
package net.cf.player;

public final class CfPlayerPluginAction implements n9.l_2 {
    public final int action;
    public final CfPlayerPlugin plugin;

    public CfPlayerPluginAction(CfPlayerPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object obj) {
        // Code 0 expects a Double, 1 a Float, 2 a Boolean and anything else a z2.d_2; a null box
        // throws NullPointerException on unboxing, and a wrong type throws ClassCastException.
        switch (this.action) {
            case 0:
                double doubleValue = ((Double) obj).doubleValue();
                return CfPlayerPlugin.forwardStorageMove(this.plugin, doubleValue);
            case 1:
                float floatValue = ((Float) obj).floatValue();
                return CfPlayerPlugin.forwardDisplayRate(this.plugin, floatValue);
            case 2:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return CfPlayerPlugin.forwardPipState(this.plugin, booleanValue);
            default:
                z2.d_2 downloadItem = (z2.d_2) obj;
                return CfPlayerPlugin.forwardDownloadState(this.plugin, downloadItem);
        }
    }
}
