/*
 * Builds one StandardMethodCodec around a Media3ApiPigeonCodec when the class loads, and every call to the getter
 * returns that same instance.
 */
package net.cf.player;

import io.flutter.plugin.common.StandardMethodCodec;

public final class Media3Api_gKt {
    private static final StandardMethodCodec Media3ApiPigeonMethodCodec = new StandardMethodCodec(new Media3ApiPigeonCodec());

    public static final StandardMethodCodec getMedia3ApiPigeonMethodCodec() {
        return Media3ApiPigeonMethodCodec;
    }
}
