/*
 * Keeps a final reference to the given plugin and defines nothing else.
 */
package net.cf.player;

public final class CfPlayerPluginHolder implements p8.u_2 {
    public final CfPlayerPlugin plugin;

    public CfPlayerPluginHolder(CfPlayerPlugin plugin) {
        this.plugin = plugin;
    }
}
