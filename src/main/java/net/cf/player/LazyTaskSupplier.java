/*
 * Defers one of two constructions until invoke: kind 0 builds a download worker, and any other
 * kind asks the t.i_2 factory for an object, using a mode and settings read from the k0_2 value.
 */
package net.cf.player;

import android.util.Log;

import j0.a2_2;
import j0.z1_2;

import java.util.Map;

import kotlin.Unit;

import app.barcode2.b0_2;
import app.barcode2.k0_2;

import z2.n_2;

public final class LazyTaskSupplier implements n9.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public LazyTaskSupplier(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // For kind 0 the fields hold request, config and cache in that order, which is not
                // the order createWorker takes them in.
                n_2 request = (n_2) this.first;
                return CfDownloads.createWorker((z2.c_2) this.second, (k2.e) this.third, request);
            default:
                k0_2 it = (k0_2) this.first;
                t.i_2 factory = (t.i_2) this.second;
                b0_2 params = (b0_2) this.third;
                a2_2 settings;
                int mode;
                // Settings are read from it.f only when c() on the value of it.e is true;
                // otherwise settings stay null and mode becomes 0.
                if (((z1_2) it.e.getValue()).c()) {
                    settings = (a2_2) it.f.getValue();
                } else {
                    settings = null;
                }
                if (settings != null) {
                    // Mode follows settings.h: 0 gives 0, 1 gives 1, and any other value passes
                    // through unchanged, so an h of 3 yields mode 3.
                    mode = settings.h;
                    if (mode == 1) {
                        mode = 1;
                    } else if (mode != 0) {
                        if (mode == 0 || mode == 1) {
                            Log.e("CXCP", "Custom operating mode " + mode + " conflicts with standard modes");
                            Unit unit = Unit.INSTANCE;
                            throw new IllegalArgumentException(unit.toString());
                        }
                    } else {
                        mode = 0;
                    }
                } else {
                    mode = 0;
                }
                return factory.a(mode, settings, false, params, null, (Map) it.c.getValue(), (Map) it.d.getValue());
        }
    }
}
