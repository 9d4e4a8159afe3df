/*
 * Supplies one of two objects on demand, chosen by the constructor used. Kind 0 assembles the app
 * component from a backend's camera pipe, state and params plus the context and config. Kind 1
 * builds the camera pipe from the config's executor, the factory's shared state and an optional
 * camera id. Both time their work inside a trace section and log the elapsed milliseconds when the
 * CXCP tag check passes.
 */
package app.barcode2;

import android.content.Context;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Executor;

/** Lazily creates either the camera app component (kind 0) or the camera pipe (kind 1). */
public final class CameraComponentSupplier implements n9.a_2 {

  /**
   * 0 for the backend constructor, 1 for the factory constructor; invoke relies on it to know how
   * to cast firstArg and secondArg.
   */
  public final int kind;
  public final Context context;
  public final j0.f_2 config;
  public final Object firstArg;
  public final Object secondArg;

  public CameraComponentSupplier(Context context, j0.f_2 config, g2.j0_2 backend, k6.q_2 backendSpecificOptions) {
    this.kind = 0;
    this.context = context;
    this.config = config;
    this.firstArg = backend;
    this.secondArg = backendSpecificOptions;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        g2.j0_2 backend = (g2.j0_2) this.firstArg;
        k6.q_2 backendSpecificOptions = (k6.q_2) this.secondArg;
        Trace.beginSection("CameraFactoryAdapter#appComponent");
        long start = SystemClock.elapsedRealtimeNanos();
        w.x_2 cameraPipe = (w.x_2) ((c9.k_2) backend.a).getValue();
        o.c_2 backendState = (o.c_2) backend.e;
        d0.b0_2 params = (d0.b0_2) backend.d;
        // These getClass calls act as null checks, so a null pipe, options or state throws
        // NullPointerException before the builder is filled.
        cameraPipe.getClass();
        backendSpecificOptions.getClass();
        backendState.getClass();
        a6.g_2 builder = new a6.g_2();
        builder.X = this.context;
        builder.Y = this.config;
        builder.Z = cameraPipe;
        builder.e0 = backendSpecificOptions;
        builder.f0 = backendState;
        builder.g0 = params;
        s.a_2 appComponent = new s.a_2(builder);
        if (w6.p0_2.e("CXCP")) {
          // Nanoseconds divided by 1E06 give milliseconds, so 2,500,000 ns prints as 2.500 ms.
          Log.d("CXCP",
              "Created CameraFactoryAdapter in "
                  .concat(String.format(null, "%.3f ms",
                      Arrays.copyOf(new Object[]{Double.valueOf((SystemClock.elapsedRealtimeNanos()
                          - start) / 1E06)}, 1))));
        }
        Trace.endSection();
        return appComponent;
      }
      // Any kind other than 0 lands here, so firstArg must be a CameraComponentFactory and
      // secondArg a camera id, which may be null.
      default: {
        CameraComponentFactory factory = (CameraComponentFactory) this.firstArg;
        Context context = this.context;
        j0.f_2 config = this.config;
        z.e cameraId = (z.e) this.secondArg;
        w.x_2 cameraPipe;
        try {
          Trace.beginSection("Create CameraPipe");
          long start = SystemClock.elapsedRealtimeNanos();
          Context appContext = m0.d_2.a(context);
          appContext.getClass();
          // The task scheduler and thread config are built on the executor that the config
          // supplies.
          Executor executor = config.a;
          n0.j_2 taskScheduler = new n0.j_2(executor);
          w.w_2 threadConfig = new w.w_2(taskScheduler, 119);
          // Both halves of the factory's shared state are passed in, so every pipe this factory
          // creates sees the same objects.
          k6.q_2 sharedState = factory.sharedState;
          t.j_2 sharedFirst = (t.j_2) sharedState.Y;
          k6.q_2 sharedSecond = (k6.q_2) sharedState.Z;
          w.t_2 cameraPlatformSpecific = new w.t_2(sharedFirst, sharedSecond, cameraId);
          cameraPipe = w.y_2.a(new w.u_2(appContext, threadConfig, cameraPlatformSpecific));
          if (w6.p0_2.e("CXCP")) {
            Log.d("CXCP",
                "Created CameraPipe in "
                    .concat(String.format(null, "%.3f ms",
                        Arrays.copyOf(new Object[]{Double.valueOf((SystemClock.elapsedRealtimeNanos()
                            - start) / 1E06)}, 1))));
          }
        } finally {
          Trace.endSection();
        }
        return cameraPipe;
      }
    }
  }

  /**
   * Kind-1 form used by CameraComponentFactory; cameraId is null when no id was given.
   */
  public CameraComponentSupplier(CameraComponentFactory factory, Context context, j0.f_2 config, z.e cameraId) {
    this.kind = 1;
    this.firstArg = factory;
    this.context = context;
    this.config = config;
    this.secondArg = cameraId;
  }
}
