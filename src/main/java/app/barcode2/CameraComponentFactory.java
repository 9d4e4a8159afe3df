/*
 * Builds a camera component that bundles a camera-pipe supplier with the context, config, shared
 * state, renderer, options and metadata. The factory creates sharedState once and passes it to
 * every component and pipe it makes.
 */
package app.barcode2;

import android.content.Context;

import d0.h1;

public final class CameraComponentFactory {
  public final k6.q_2 sharedState = new k6.q_2(29);

  public final g2.j0_2 createCameraComponent(Context context, j0.f_2 config, d0.s_2 renderer, long cameraId, d0.b0_2 metadata, k6.q_2 backendSpecificOptions) throws h1 {
    j0.f_2 backendConfig;
    z.e cameraIdWrapper;
    context.getClass();
    // -1 means no value is given
    if (cameraId == -1L) {
      cameraIdWrapper = null;
    } else {
      cameraIdWrapper = new z.e(cameraId);
    }

    // The supplier holds the factory, so its pipe reads this factory's shared state.
    CameraComponentSupplier supplier = new CameraComponentSupplier(this, context, config, cameraIdWrapper);
    c9.k_2 cameraComponent = new c9.k_2(supplier);

    if (metadata == null) {
      // Null metadata is replaced by a default value built here.
      d0.b0_2 defaultMetadata = new d0.z_2(0).c();
      metadata = defaultMetadata;
    }

    k6.q_2 state = this.sharedState;
    backendConfig = config;
    g2.j0_2 component = new g2.j0_2(cameraComponent, context, backendConfig, state, renderer, backendSpecificOptions, metadata);
    return component;
  }
}
