/*
 * Builds one x_2 around a Media3ApiPigeonCodec when the class loads, and every call to the getter
 * returns that same instance.
 */
package net.cf.player;

import p8.x_2;

public final class Media3Api_gKt {
    private static final x_2 Media3ApiPigeonMethodCodec = new x_2(new Media3ApiPigeonCodec());

    public static final x_2 getMedia3ApiPigeonMethodCodec() {
        return Media3ApiPigeonMethodCodec;
    }
}
