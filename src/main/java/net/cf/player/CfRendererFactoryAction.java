/*
 * The tone-map callback that CfRenderersFactory uses by default: unpacks codec, flag and Integer
 * and ignores them; a null flag throws on unboxing.
 */
package net.cf.player;

public final class CfRendererFactoryAction implements kotlin.jvm.functions.Function3 {
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        String codec = (String) obj;
        boolean isHardware = (Boolean) obj2;
        Integer reason = (Integer) obj3;
        return kotlin.Unit.INSTANCE;
    }
}
