/*
 * Unpacks codec, flag and Integer, then calls unitCallback with the Integer moved to the front; a
 * null flag throws on unboxing.
 */
package net.cf.player;

public final class CfRendererFactoryAction implements n9.q_2 {
    @Override
    public final Object b(Object obj, Object obj2, Object obj3) {
        String codec = (String) obj;
        boolean isHardware = (Boolean) obj2;
        return CfRenderersFactory.unitCallback((Integer) obj3, codec, isHardware);
    }
}
