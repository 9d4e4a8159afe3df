/*
 * Bundles many unrelated roles into one class: each constructor fixes `kind`, and the three shared
 * fields `data`, `index` and `extra` then take the role that kind needs. get() serves as a
 * provider for object graphs. For kind 11 and kind 17 it builds one object per binding number held
 * in `index`, and for every other kind it builds graph-level objects. Binding 8 of that last
 * branch wires fresh kind-17 holders into a new `se` component. The other members cover several
 * separate jobs: a growable key/value array, a cursor over a SparseArray, content sensitivity on a
 * view, numbering and re-sending requests, fanning out media events to listeners, a HandlerThread
 * lifecycle, and a timestamp search over 188-byte packets. Only get() and toString() check `kind`.
 * Every other member casts the fields directly, so it must only be called on a holder built for
 * its role.
 */
package app.core.dispatch;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.camera.camera2.compat.quirk.AfRegionFlipHorizontallyQuirk;
import androidx.camera.camera2.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk;
import androidx.camera.camera2.compat.quirk.ImageCaptureFailWithAutoFlashQuirk;
import androidx.camera.camera2.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk;

import app.camera.b2_2;

import j0.x0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;

import app.barcode2.w0_2;

import t.a2_2;
import t.e2_2;
import t.h2_2;

import w.l1_2;

import app.media.c1_2;
import app.media.f2_2;
import app.media.j1_2;
import app.media.q2_2;
import app.media.s1_2;

import w6.ce;
import w6.he;
import w6.id;
import w6.se;

import x.a1_2;
import x.a3_2;
import x.w1_2;

import y9.f1_2;
import y9.z0_2;

/**
 * Multi-purpose holder; the behaviour of most members depends on {@code kind},
 * which each constructor fixes.
 */
public class TaggedHolder implements c6.b_2, w7.b_2, m3.j_2, u7.h, k7.t_2 {
    /**
     * Chooses the branch taken in get() and toString() and never changes after construction. No
     * other method reads it, so calling a member on a holder built for a different kind fails with
     * a ClassCastException or NullPointerException instead of being rejected.
     */
    public final int kind;
    /**
     * Role depends on kind: a flat key/value Object[], a SparseArray, an Activity, a
     * HandlerThread, the last recorded RequestMessage, a parent component for get(), a timestamp
     * adjuster, and so on.
     */
    public Object data;
    /**
     * Role depends on kind: the pair count of the key/value array, the SparseArray cursor, the
     * binding number read by get(), a view id, the next request sequence number, a thread
     * priority, or a packet argument for h().
     */
    public int index;
    /**
     * Role depends on kind: a listener list, a buffer, a dispatcher, a component for get(), a
     * split strategy, a message string, or the Handler created by start().
     */
    public Object extra;

    /**
     * Only kind 16 allocates storage, an 8-slot array that holds four key/value pairs before put()
     * has to grow it. Every other kind leaves `data` null and `index` 0, and the byte argument is
     * never read.
     */
    public TaggedHolder(int kind, byte ignored) {
        this.kind = kind;
        switch (kind) {
            case 16:
                this.data = new Object[8];
                this.index = 0;
                break;
        }
    }

    /**
     * General constructor that stores all four fields as given. get() binding 8 uses it with kind
     * 17, where `data` is the parent component, `extra` is the new `se` component and `index` is
     * the binding number.
     */
    public TaggedHolder(Object data, Object extra, int index, int kind) {
        this.kind = kind;
        this.data = data;
        this.extra = extra;
        this.index = index;
    }

    /**
     * Writes this holder into `owner.Y` before the constructor returns, so the owner can already
     * reach the holder while its caller is still receiving it.
     */
    public TaggedHolder(int initialCapacity, e8.d_2 source, o2.d0_2 owner) {
        this.kind = 13;
        this.data = source;
        this.index = initialCapacity;
        this.extra = owner;
        owner.Y = this;
    }

    /**
     * Kind 10 starts `index` at 1, not 0, and stores a new a8.b0_2 whose `b` field is set before
     * it is placed in `extra`.
     */
    public TaggedHolder(j2.g_2 factory) {
        this.kind = 10;
        a8.b0_2 holder = new a8.b0_2(0);
        holder.b = new h3.m_2(17);
        this.extra = holder;
        this.data = factory;
        this.index = 1;
    }

    /**
     * Kind 1 stores the sequence-like int, the headers and a string without checking any of them.
     */
    public TaggedHolder(int initialCapacity, RequestHeaders headers, String value) {
        this.kind = 1;
        this.index = initialCapacity;
        this.data = headers;
        this.extra = value;
    }

    /**
     * Kind 12 sets up the state h() and i() need. `data` converts raw packet timestamps, `index`
     * is passed unchanged to id.a, and `extra` is a new buffer that h() refills on every call.
     */
    public TaggedHolder(int initialCapacity, g2.p0_2 adjuster) {
        this.kind = 12;
        this.index = initialCapacity;
        this.data = adjuster;
        this.extra = new g2.b0_2();
    }

    /**
     * The second argument is the kind. Kind 14 only records `index`. Any other kind allocates two
     * slots per expected pair with no pairs stored yet, so a capacity of 5 gives a 10-slot array.
     */
    public TaggedHolder(int initialCapacity, int initialCapacity2) {
        this.kind = initialCapacity2;
        switch (initialCapacity2) {
            case 14:
                this.index = initialCapacity;
                break;
            default:
                this.data = new Object[initialCapacity * 2];
                this.index = 0;
                break;
        }
    }

    /**
     * Kind 4 is the layout asList() expects: `extra` holds the split strategy, `data` holds the
     * shared e7.c_2.g0 instance and `index` starts at Integer.MAX_VALUE.
     */
    public TaggedHolder(a0.y_2 strategy) {
        this.kind = 4;
        e7.c_2 matcher = e7.c_2.g0;
        this.extra = strategy;
        this.data = matcher;
        this.index = Integer.MAX_VALUE;
    }

    /**
     * The getClass() call throws NullPointerException on a null protocol before any field is set.
     * toString() later formats these three values.
     */
    public TaggedHolder(ja.z_2 protocol, int initialCapacity, String message) {
        this.kind = 9;
        protocol.getClass();
        this.data = protocol;
        this.index = initialCapacity;
        this.extra = message;
    }

    /**
     * Kind 8 stores a format, a position and a string, and no shown method reads them back.
     */
    public TaggedHolder(e2.p_2 format, int position, String value) {
        this.kind = 8;
        this.data = format;
        this.index = position;
        this.extra = value;
    }

    /**
     * Kind 7 starts with an empty SparseArray and `index` -1, which valueFor() treats as "no
     * cursor yet" and resets to 0 on first use.
     */
    public TaggedHolder(f8.k_2 source) {
        this.kind = 7;
        this.data = new SparseArray<>();
        this.extra = source;
        this.index = -1;
    }

    /**
     * Kind 15 is the layout the callback a() expects: `extra` is the owner whose `g` field
     * supplies the session, `data` is the controller and `index` is the position.
     */
    public TaggedHolder(f2_2 owner, j1_2 controller, int position) {
        this.kind = 15;
        this.extra = owner;
        this.data = controller;
        this.index = position;
    }

    /**
     * Builds an e7.r_2 iterator from the kind-4 strategy in `extra`, this holder and the input,
     * then copies each piece into a list that cannot be modified. A null sequence or a null
     * strategy throws NullPointerException through the getClass() checks before any splitting
     * happens.
     */
    public List asList(CharSequence sequence) {
        sequence.getClass();
        a0.y_2 strategy = (a0.y_2) this.extra;
        strategy.getClass();
        e7.r_2 parts = new e7.r_2(strategy, this, sequence);
        ArrayList arrayList = new ArrayList<>();
        while (parts.hasNext()) {
            arrayList.add((String) parts.next());
        }
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * In strict mode any f7.o0_2 found in `extra` is turned into an exception with a() and thrown.
     * The check runs both before and after b2_2.g, because that call receives this holder and
     * `extra` is read again once it returns. Non-strict mode never looks at `extra`.
     */
    public b2_2 build(boolean strict) {
        if (strict) {
            f7.o0_2 pending = (f7.o0_2) this.extra;
            if (pending != null) {
                throw pending.a();
            }
        }
        // Passes the pair count and the backing array as they are, so the array may hold spare
        // slots past index * 2.
        b2_2 built = b2_2.g(this.index, (Object[]) this.data, this);
        if (strict) {
            f7.o0_2 pending = (f7.o0_2) this.extra;
            if (pending != null) {
                throw pending.a();
            }
        }
        return built;
    }

    /**
     * Non-strict build: it never throws for a value left in `extra`.
     */
    public f7.p0_2 buildDefault() {
        return build(false);
    }

    /**
     * Resets the kind-12 buffer by handing it the shared array g2.s0_2.b together with that
     * array's length through L.
     */
    @Override
    public void i() {
        g2.b0_2 buffer = (g2.b0_2) this.extra;
        byte[] empty = g2.s0_2.b;
        buffer.getClass();
        buffer.L(empty, empty.length);
    }

    /**
     * Wraps the values in a g3.b0_2 with data type 1, the time converted by g2.s0_2.j0 and the end
     * left at the unset sentinel, then fans the event out. `extra` must therefore be the kind-6
     * listener list.
     */
    public void notifyMediaChanged(int track, e2.p_2 format, int reason, Object payload, long time) {
        g3.b0_2 mediaData = new g3.b0_2(1, track, format, reason, payload, g2.s0_2.j0(time), -9223372036854775807L);
        notifyListeners(new androidx.media3.exoplayer.mediacodec.y_2(4, this, mediaData));
    }

    /**
     * Acts as a provider. It branches on `kind`, then on the binding number in `index`, pulls each
     * dependency by calling get() on the component's provider fields, and constructs one object.
     * Whether repeated calls share instances depends on whether the provider field was wrapped
     * with w7.a_2.a. Any binding number without a case throws an AssertionError that carries the
     * number.
     */
    @Override
    public Object get() {
        Object result = null;
        switch (this.kind) {
            // Kind 11: `data` is the module whose `a` field holds session-level values, and
            // `extra` is the component whose fields are the providers named below.
            case 11: {
                s.a_2 module = (s.a_2) this.data;
                e2.k0_2 component = (e2.k0_2) this.extra;
                int binding = this.index;
                switch (binding) {
                    case 0: {
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        // Dependencies are resolved in the order written, and each get() may build
                        // its own dependency chain before this constructor runs.
                        a2_2 manager = (a2_2) ((w7.b_2) component.H).get();
                        j0.d0_2 infoSource = (j0.d0_2) ((w7.b_2) component.F).get();
                        j0.c0_2 infoAdapter = (j0.c0_2) ((w7.b_2) component.I).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        o.m_2 tracker = (o.m_2) ((w7.b_2) component.y).get();
                        result = new o.h(config, manager, infoSource, infoAdapter, threads, tracker);
                        break;
                    }
                    case 1: {
                        a6.g_2 cameraConfig = module.a;
                        a6.g_2 sessionConfig = module.a;
                        w.x_2 source = (w.x_2) cameraConfig.Z;
                        he.a(source);
                        o.c_2 controllerConfig = (o.c_2) sessionConfig.f0;
                        he.a(controllerConfig);
                        k6.q_2 callback = new k6.q_2(26, module, component);
                        o.u0_2 requestControl = (o.u0_2) ((w7.b_2) component.f).get();
                        t.l0_2 torchState = (t.l0_2) ((w7.b_2) component.n).get();
                        b2.j_2 controlsBuilder = new b2.j_2(3);
                        controlsBuilder.f(((w7.b_2) component.p_3).get());
                        controlsBuilder.f(((w7.b_2) component.r_3).get());
                        controlsBuilder.f(((w7.b_2) component.s).get());
                        controlsBuilder.f(((w7.b_2) component.l).get());
                        controlsBuilder.f(((w7.b_2) component.t).get());
                        controlsBuilder.f(((w7.b_2) component.q_3).get());
                        controlsBuilder.f(((w7.b_2) component.n).get());
                        controlsBuilder.f(((w7.b_2) component.u).get());
                        controlsBuilder.f(((w7.b_2) component.v).get());
                        ArrayList controlList = controlsBuilder.a;
                        // Collapses the nine fetched controls: none gives EMPTY_SET, one gives a
                        // singleton, and more give an unmodifiable HashSet. The HashSet drops
                        // repeats, so if two providers return the same object the set holds eight
                        // entries instead of nine.
                        Set controls = controlList.isEmpty() ? Collections.EMPTY_SET
                                : controlList.size() == 1 ? Collections.singleton(controlList.get(0))
                                : Collections.unmodifiableSet(new HashSet<>(controlList));
                        v.a_2 cameraControl = (v.a_2) ((w7.b_2) component.x).get();
                        o.m_2 tracker = (o.m_2) ((w7.b_2) component.y).get();
                        r8.a_2 configProvider = (r8.a_2) component.z;
                        w7.b_2 threadsProvider = (w7.b_2) component.k;
                        w7.b_2 infoProvider = (w7.b_2) component.F;
                        x0_2 profileProvider = (x0_2) ((w7.b_2) component.D).get();
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        d0.b0_2 deviceInfo = (d0.b0_2) sessionConfig.g0;
                        t.i_2 sessionFactory = (t.i_2) ((w7.b_2) component.G).get();
                        Context context = (Context) sessionConfig.X;
                        // The manager instance is obtained from the session context through
                        // t.a0_2.g.c and is not taken from the component.
                        t.a0_2 cameraManager = t.a0_2.g.c(context);
                        result = new a2_2(source, controllerConfig, callback, requestControl, torchState, controls,
                                cameraControl, tracker, configProvider, threadsProvider, infoProvider, profileProvider,
                                cameraProperties, deviceInfo, sessionFactory, context, cameraManager);
                        break;
                    }
                    case 2: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        cameraProperties.getClass();
                        result = new w0_2(cameraProperties);
                        break;
                    }
                    case 3: {
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        result = new t.k_2(config, characteristics);
                        break;
                    }
                    case 4: {
                        w.x_2 source = (w.x_2) module.a.Z;
                        he.a(source);
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        // When b0.b_2.b throws w.f0_2 the exception is swallowed, `result` stays
                        // null and get() returns null for this binding. The error is logged only
                        // when w6.p0_2.f() returns true.
                        try {
                            result = b0.b_2.b(source.b(), config.Y);
                            break;
                        } catch (w.f0_2 error) {
                            if (w6.p0_2.f()) {
                                Log.e("CXCP", "Failed to inject camera metadata: Do Not Disturb mode is on.");
                            }
                            break;
                        }
                    }
                    case 5: {
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        t.s0_2 flashState = (t.s0_2) ((w7.b_2) component.l).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        t.t_2 listener = (t.t_2) ((w7.b_2) component.m).get();
                        result = new t.l0_2(characteristics, flashState, threads, listener);
                        break;
                    }
                    case 6: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        quirks.getClass();
                        boolean captureFails = quirks.a().a(ImageCaptureFailWithAutoFlashQuirk.class);
                        // Picks r.a_2.Y when either flash quirk applies and r.a_2.e0 otherwise.
                        // The crash quirk is looked up through q.b_2.a(), where a non-null result
                        // counts as present, while the capture-failure quirk comes from this
                        // camera's quirks object.
                        r.a_2 mode = q.b_2.a().b(CrashWhenTakingPhotoWithAutoFlashAEModeQuirk.class) != null
                                || captureFails ? r.a_2.Y : r.a_2.e0;
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        result = new t.s0_2(cameraProperties, mode, threads);
                        break;
                    }
                    case 7: {
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        p.i_2 outputSizes = (p.i_2) ((w7.b_2) component.i).get();
                        result = new q.a_2(characteristics, outputSizes);
                        break;
                    }
                    case 8: {
                        StreamConfigurationMap map = (StreamConfigurationMap) ((w7.b_2) component.g).get();
                        r.g_2 sizeHelper = (r.g_2) ((w7.b_2) component.h_2).get();
                        result = new p.i_2(map, sizeHelper);
                        break;
                    }
                    case 9: {
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        // With no characteristics the map stays null. Otherwise it is read under
                        // the scaler stream-configuration key through the x.k0_2 cast, so the
                        // characteristics provider must yield that type.
                        if (characteristics != null) {
                            CameraCharacteristics.Key<StreamConfigurationMap> key = CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;
                            key.getClass();
                            result = (StreamConfigurationMap) ((x.k0_2) characteristics).c(key);
                        }
                        break;
                    }
                    case 10: {
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        StreamConfigurationMap map = (StreamConfigurationMap) ((w7.b_2) component.g).get();
                        result = new r.g_2(characteristics);
                        break;
                    }
                    case 11: {
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        // The module's executor backs a z0_2 dispatcher. The scope's context then
                        // combines y9.c0_2.b(), that dispatcher and a name element, so a config.Y
                        // of "0" gives the name "CXCP-UseCase-0".
                        Executor executor = ((j0.f_2) module.a.Y).a;
                        executor.getClass();
                        z0_2 dispatcher = new z0_2(executor);
                        CoroutineContext context = CoroutineContext.Element.DefaultImpls.plus(y9.c0_2.b(), dispatcher);
                        String name = "CXCP-UseCase-" + config.Y;
                        da.d_2 scope = y9.z_2.a(context.plus(new y9.x_2(name)));
                        result = new e2_2(scope, executor, dispatcher);
                        break;
                    }
                    case 12:
                        result = new t.t_2();
                        break;
                    case 13: {
                        p.g_2 compensationState = (p.g_2) ((w7.b_2) component.o_3).get();
                        result = new t.b0_2(compensationState);
                        break;
                    }
                    case 14: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        t.t_2 listener = (t.t_2) ((w7.b_2) component.m).get();
                        result = new p.g_2(cameraProperties, threads, listener);
                        break;
                    }
                    case 15: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        t.s0_2 flashState = (t.s0_2) ((w7.b_2) component.l).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        t.z0_2 stateControl = (t.z0_2) ((w7.b_2) component.q_3).get();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        quirks.getClass();
                        // Chooses r.a_2.k0 when the torch-flash quirk is present for this camera
                        // and r.a_2.i0 otherwise.
                        r.a_2 mode = quirks.a().a(TorchFlashRequiredFor3aUpdateQuirk.class) ? r.a_2.k0 : r.a_2.i0;
                        result = new t.d0_2(cameraProperties, flashState, threads, stateControl, mode);
                        break;
                    }
                    case 16: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        t.s0_2 flashState = (t.s0_2) ((w7.b_2) component.l).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        result = new t.z0_2(cameraProperties, flashState, threads);
                        break;
                    }
                    case 17: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        quirks.getClass();
                        // Chooses r.a_2.Z when the horizontal AF-region quirk is present and
                        // r.a_2.g0 otherwise, and passes the result in as the second argument.
                        r.a_2 mode = quirks.a().a(AfRegionFlipHorizontallyQuirk.class) ? r.a_2.Z : r.a_2.g0;
                        t.s0_2 flashState = (t.s0_2) ((w7.b_2) component.l).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        p.k_2 regionProvider = component.e();
                        result = new t.h0_2(cameraProperties, mode, flashState, threads, regionProvider);
                        break;
                    }
                    case 18: {
                        t.d0_2 flashControl = (t.d0_2) ((w7.b_2) component.r_3).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        result = new t.w0_2(flashControl, threads);
                        break;
                    }
                    case 19:
                        result = new t.f2_2();
                        break;
                    case 20: {
                        p.k_2 regionProvider = component.e();
                        result = new h2_2(regionProvider);
                        break;
                    }
                    case 21: {
                        p.a_2 controlState = (p.a_2) ((w7.b_2) component.w_3).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        t.t_2 listener = (t.t_2) ((w7.b_2) component.m).get();
                        // These null checks make a null from any of the three providers throw
                        // before v.a_2 is constructed.
                        controlState.getClass();
                        threads.getClass();
                        listener.getClass();
                        result = new v.a_2(controlState, threads, listener);
                        break;
                    }
                    case 22:
                        result = new p.a_2();
                        break;
                    case 23:
                        result = new o.m_2();
                        break;
                    case 24: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        o.m_2 tracker = (o.m_2) ((w7.b_2) component.y).get();
                        o.b_2 controlBundle = (o.b_2) ((w7.b_2) component.A).get();
                        t.f_2 sessionState = (t.f_2) ((w7.b_2) component.B).get();
                        t.h0_2 focusControl = (t.h0_2) ((w7.b_2) component.s).get();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        x0_2 profileProvider = (x0_2) ((w7.b_2) component.D).get();
                        p.i_2 outputSizes = (p.i_2) ((w7.b_2) component.i).get();
                        u.d_2 surfaceTracker = (u.d_2) ((w7.b_2) component.E).get();
                        k6.q_2 callback = (k6.q_2) component.b;
                        result = new o.f_2(cameraProperties, config, tracker, controlBundle, sessionState, focusControl,
                                quirks, profileProvider, outputSizes, surfaceTracker, callback);
                        break;
                    }
                    case 25: {
                        h2_2 regionControl = (h2_2) ((w7.b_2) component.v).get();
                        t.b0_2 compensationControl = (t.b0_2) ((w7.b_2) component.p_3).get();
                        t.z0_2 stateControl = (t.z0_2) ((w7.b_2) component.q_3).get();
                        t.l0_2 torchState = (t.l0_2) ((w7.b_2) component.n).get();
                        result = new o.b_2(regionControl, compensationControl, stateControl, torchState);
                        break;
                    }
                    case 26:
                        result = new t.f_2();
                        break;
                    case 27: {
                        String cameraId = (String) ((w7.b_2) component.C).get();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        cameraId.getClass();
                        quirks.getClass();
                        j0.s1_2 quirkSet = quirks.a();
                        result = new o.z_2(cameraId, quirkSet);
                        break;
                    }
                    case 28: {
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        // Returns the config's own Y value after he.a, not a newly built object.
                        result = config.Y;
                        he.a(result);
                        break;
                    }
                    case 29: {
                        // module.a() runs before the new u.d_2 is created, and its return value is
                        // discarded.
                        module.a();
                        result = new u.d_2();
                        break;
                    }
                    case 30: {
                        t.f_2 sessionState = (t.f_2) ((w7.b_2) component.B).get();
                        t.t_2 listener = (t.t_2) ((w7.b_2) component.m).get();
                        da.u_2 config = (da.u_2) component.a;
                        config.getClass();
                        q.a_2 quirks = (q.a_2) ((w7.b_2) component.j).get();
                        o.u0_2 requestControl = (o.u0_2) ((w7.b_2) component.f).get();
                        r.j_2 requestConfig = component.d();
                        w.r_2 characteristics = (w.r_2) ((w7.b_2) component.d).get();
                        a6.g_2 sessionConfig = module.a;
                        d0.b0_2 deviceInfo = (d0.b0_2) sessionConfig.g0;
                        k6.q_2 callback = (k6.q_2) sessionConfig.e0;
                        he.a(callback);
                        result = new t.i_2(sessionState, listener, config, quirks, requestControl, requestConfig,
                                characteristics, deviceInfo, callback);
                        break;
                    }
                    case 31: {
                        t.k_2 cameraProperties = (t.k_2) ((w7.b_2) component.e).get();
                        t.b0_2 compensationControl = (t.b0_2) ((w7.b_2) component.p_3).get();
                        t.d0_2 flashControl = (t.d0_2) ((w7.b_2) component.r_3).get();
                        t.h0_2 focusControl = (t.h0_2) ((w7.b_2) component.s).get();
                        t.w0_2 captureControl = (t.w0_2) ((w7.b_2) component.t).get();
                        t.z0_2 stateControl = (t.z0_2) ((w7.b_2) component.q_3).get();
                        t.l0_2 torchState = (t.l0_2) ((w7.b_2) component.n).get();
                        h2_2 regionControl = (h2_2) ((w7.b_2) component.v).get();
                        o.u0_2 requestControl = (o.u0_2) ((w7.b_2) component.f).get();
                        v.a_2 cameraControl = (v.a_2) ((w7.b_2) component.x).get();
                        a2_2 manager = (a2_2) ((w7.b_2) component.H).get();
                        e2_2 threads = (e2_2) ((w7.b_2) component.k).get();
                        t.f2_2 defaultControl = (t.f2_2) ((w7.b_2) component.u).get();
                        result = new o.a_2(cameraProperties, compensationControl, flashControl, focusControl,
                                captureControl, stateControl, torchState, regionControl, requestControl, cameraControl,
                                manager, threads, defaultControl);
                        break;
                    }
                    default:
                        throw new AssertionError(binding);
                }
                return result;
            }
            // Kind 17: `data` is the parent component and `extra` is the `se` component wired by
            // binding 8 of the default branch. Its field `a` carries the graph values X, Y, Z, e0,
            // f0 and g0 set there.
            case 17: {
                y.d_2 parent = (y.d_2) this.data;
                se component = (se) this.extra;
                a6.g_2 graphConfig = (a6.g_2) component.a;
                int binding = this.index;
                switch (binding) {
                    case 0: {
                        y9.y_2 scope = (y9.y_2) ((w7.b_2) component.c).get();
                        z.m_2 threading = (z.m_2) parent.f.get();
                        l1_2 displayInfo = (l1_2) parent.o.get();
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        a0.x_2 graphListener = (a0.x_2) graphConfig.Z;
                        a0.m0_2 graphState = (a0.m0_2) graphConfig.f0;
                        x.m0_2 controller = (x.m0_2) ((w7.b_2) component.d).get();
                        w1_2 sessionFactory = (w1_2) ((w7.b_2) component.i).get();
                        // component.b is the same parent that binding 8 passed in as `data`, so
                        // the surface factory and the controller read the same parent providers.
                        y.d_2 parentComponent = (y.d_2) component.b;
                        z.m_2 parentThreading = (z.m_2) parentComponent.f.get();
                        w.j_2 parentGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(parentGraphConfig);
                        a0.l0_2 graphProcessor = (a0.l0_2) graphConfig.e0;
                        x.c1_2 errorHandler = (x.c1_2) parentComponent.p.get();
                        l1_2 parentDisplayInfo = (l1_2) parentComponent.o.get();
                        j0.l_2 surfaceFactory = new j0.l_2(parentThreading, parentGraphConfig, graphProcessor,
                                errorHandler, parentDisplayInfo);
                        a3_2 audioRestriction = (a3_2) parent.u.get();
                        w.d0_2 cameraStatus = (w.d0_2) parent.z.get();
                        x.c1_2 graphErrorHandler = (x.c1_2) parent.p.get();
                        z.l_2 cameraBackend = (z.l_2) parent.m.get();
                        w.n_2 graphId = (w.n_2) graphConfig.X;
                        x.x_2 devices = (x.x_2) graphConfig.g0;
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        x.f2_2 surfaceTracker = (x.f2_2) parent.A.get();
                        result = new x.g0_2(scope, threading, displayInfo, cameraGraphConfig, graphListener,
                                graphState, controller, sessionFactory, surfaceFactory, audioRestriction, cameraStatus,
                                graphErrorHandler, cameraBackend, graphId, devices, processor, surfaceTracker);
                        break;
                    }
                    case 1: {
                        z.m_2 threading = (z.m_2) parent.f.get();
                        f1_2 parentJob = (f1_2) parent.d.get();
                        threading.getClass();
                        parentJob.getClass();
                        // The scope combines a y9.a2_2 built on the parent job with threading.f
                        // and the name "CXCP-Camera2Controller".
                        result = y9.z_2.a(CoroutineContext.Element.DefaultImpls.plus(new y9.a2_2(parentJob),
                                threading.f.plus(new y9.x_2("CXCP-Camera2Controller"))));
                        break;
                    }
                    case 2: {
                        w7.b_2 contextProvider = parent.g;
                        z.m_2 threading = (z.m_2) parent.f.get();
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        f1_2 parentJob = (f1_2) parent.d.get();
                        contextProvider.getClass();
                        threading.getClass();
                        parentJob.getClass();
                        String cameraId = cameraGraphConfig.a;
                        result = new x.m0_2(contextProvider, threading, cameraId, parentJob);
                        break;
                    }
                    case 3: {
                        // Picks the session factory for the graph's session mode and API level.
                        TaggedHolder defaultFactory = (TaggedHolder) component.e;
                        TaggedHolder highSpeedFactory = (TaggedHolder) component.k;
                        TaggedHolder legacyFactory = (TaggedHolder) component.f;
                        TaggedHolder api28Factory = (TaggedHolder) component.g;
                        TaggedHolder extensionFactory = (TaggedHolder) component.h;
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        defaultFactory.getClass();
                        highSpeedFactory.getClass();
                        legacyFactory.getClass();
                        api28Factory.getClass();
                        extensionFactory.getClass();
                        // Session mode 2 needs API 31 or later. Otherwise q2_2.k is called and
                        // `result` stays null. For other modes, API 28 or later always takes the
                        // factory in component.g, even when the mode is 1.
                        int sessionMode = cameraGraphConfig.h;
                        if (sessionMode == 2) {
                            if (Build.VERSION.SDK_INT >= 31) {
                                result = (w1_2) extensionFactory.get();
                                break;
                            }
                            q2_2.k("Cannot use Extension sessions below Android S");
                            break;
                        }
                        if (Build.VERSION.SDK_INT >= 28) {
                            result = (w1_2) api28Factory.get();
                            break;
                        }
                        // Below API 28, mode 1 uses component.k and every other mode uses
                        // component.f. For example, mode 0 on API 26 takes the component.f
                        // factory.
                        if (sessionMode == 1) {
                            result = (w1_2) highSpeedFactory.get();
                            break;
                        }
                        result = (w1_2) legacyFactory.get();
                        break;
                    }
                    case 4: {
                        z.m_2 threading = (z.m_2) parent.f.get();
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        // Bindings 4 and 6 build the same x.q_2 type and differ only in the final
                        // argument, 0 here and 1 below.
                        result = new x.q_2(threading, processor, cameraGraphConfig, 0);
                        break;
                    }
                    case 5: {
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        z.m_2 threading = (z.m_2) parent.f.get();
                        result = new x.p_2(processor, threading);
                        break;
                    }
                    case 6: {
                        z.m_2 threading = (z.m_2) parent.f.get();
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        result = new x.q_2(threading, processor, cameraGraphConfig, 1);
                        break;
                    }
                    case 7: {
                        z.m_2 threading = (z.m_2) parent.f.get();
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        result = new x.s_2(threading, cameraGraphConfig, processor);
                        break;
                    }
                    case 8: {
                        z.m_2 threading = (z.m_2) parent.f.get();
                        w.j_2 cameraGraphConfig = (w.j_2) graphConfig.Y;
                        he.a(cameraGraphConfig);
                        a0.l0_2 processor = (a0.l0_2) graphConfig.e0;
                        a1_2 availability = (a1_2) parent.n.get();
                        l1_2 displayInfo = (l1_2) parent.o.get();
                        result = new x.l_2(threading, cameraGraphConfig, processor, availability, displayInfo);
                        break;
                    }
                    default:
                        throw new AssertionError(binding);
                }
                return result;
            }
            // Every kind other than 11 and 17: `data` is the parent component y.d_2 and `extra` is
            // the graph component y.c_2, whose providers supply the dependencies.
            default: {
                int binding = this.index;
                Object built;
                switch (binding) {
                    case 0: {
                        w.j_2 cameraGraphConfig = (w.j_2) ((y.c_2) this.extra).a.Y;
                        he.a(cameraGraphConfig);
                        w.r_2 characteristics = (w.r_2) ((y.c_2) this.extra).c.get();
                        a0.x_2 graphListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        // Both listener arguments come from the same provider, extra.e, through
                        // two separate get() calls.
                        a0.x_2 controlListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        a0.l0_2 processor = (a0.l0_2) ((y.c_2) this.extra).f.get();
                        a0.m0_2 graphState = (a0.m0_2) ((y.c_2) this.extra).h.get();
                        x.g0_2 controller = (x.g0_2) ((y.c_2) this.extra).g.get();
                        b0.o_2 producer = (b0.o_2) ((y.c_2) this.extra).k.get();
                        b0.n_2 frameTracker = (b0.n_2) ((y.c_2) this.extra).i.get();
                        x.u_2 streamMap = (x.u_2) ((y.d_2) this.data).r.get();
                        y.c_2 graphComponent = (y.c_2) this.extra;
                        w.n_2 graphId = (w.n_2) graphComponent.a.Z;
                        b0.c_2 frameDistributor = (b0.c_2) graphComponent.o.get();
                        b0.d_2 frameCapture = (b0.d_2) ((y.c_2) this.extra).p.get();
                        b0.x_2 surfaceMap = (b0.x_2) ((y.c_2) this.extra).m.get();
                        y9.y_2 scope = (y9.y_2) ((y.c_2) this.extra).n.get();
                        a0.g_2 graphLifecycle = (a0.g_2) ((y.c_2) this.extra).r.get();
                        built = new a0.b_2(cameraGraphConfig, characteristics, graphListener, controlListener, processor,
                                graphState, controller, producer, frameTracker, streamMap, graphId, frameDistributor,
                                frameCapture, surfaceMap, scope, graphLifecycle);
                        break;
                    }
                    case 1: {
                        w.j_2 cameraGraphConfig = (w.j_2) ((y.c_2) this.extra).a.Y;
                        he.a(cameraGraphConfig);
                        x.x_2 devices = (x.x_2) ((y.c_2) this.extra).b.get();
                        devices.getClass();
                        String cameraId = cameraGraphConfig.a;
                        cameraId.getClass();
                        // Looks the camera up by the graph config's id through devices.c.d. A null
                        // id throws NullPointerException first.
                        built = devices.c.d(cameraId);
                        break;
                    }
                    case 2: {
                        b0.a_2 streamGraph = (b0.a_2) ((y.d_2) this.data).w.get();
                        he.a((w.j_2) ((y.c_2) this.extra).a.Y);
                        y.b_2 session = (y.b_2) ((y.d_2) this.data).y.get();
                        streamGraph.getClass();
                        session.getClass();
                        // Returns the existing `d` field of the stream graph, not a new object,
                        // after the stream graph and session have been null-checked.
                        built = streamGraph.d;
                        he.a(built);
                        break;
                    }
                    case 3: {
                        z.m_2 threading = (z.m_2) ((y.d_2) this.data).f.get();
                        t0.m_2 graphInputs = ((y.c_2) this.extra).a;
                        w.n_2 graphId = (w.n_2) graphInputs.Z;
                        w.j_2 cameraGraphConfig = (w.j_2) graphInputs.Y;
                        he.a(cameraGraphConfig);
                        a0.c0_2 listener3A = (a0.c0_2) ((y.c_2) this.extra).d.get();
                        List listeners = (List) ((y.c_2) this.extra).l.get();
                        x.c1_2 errorHandler = (x.c1_2) ((y.d_2) this.data).p.get();
                        built = new a0.x_2(threading, graphId, cameraGraphConfig, listener3A, listeners, errorHandler);
                        break;
                    }
                    case 4:
                        built = new a0.c0_2();
                        break;
                    case 5: {
                        w.j_2 cameraGraphConfig = (w.j_2) ((y.c_2) this.extra).a.Y;
                        he.a(cameraGraphConfig);
                        a0.c0_2 listener3A = (a0.c0_2) ((y.c_2) this.extra).d.get();
                        b0.o_2 producer = (b0.o_2) ((y.c_2) this.extra).k.get();
                        listener3A.getClass();
                        producer.getClass();
                        // The list starts as whatever d9.l_2.e returns for an array holding
                        // listener3A. listener3A, the producer and every entry of
                        // cameraGraphConfig.k are then appended in that order, so listeners run in
                        // that sequence.
                        ArrayList listeners = d9.l_2.e(new w.c1_2[]{listener3A});
                        built = listeners;
                        listeners.add(listener3A);
                        listeners.add(producer);
                        listeners.addAll(cameraGraphConfig.k);
                        break;
                    }
                    case 6: {
                        a0.l0_2 processor = (a0.l0_2) ((y.c_2) this.extra).f.get();
                        b0.n_2 frameTracker = (b0.n_2) ((y.c_2) this.extra).i.get();
                        w.r_2 characteristics = (w.r_2) ((y.c_2) this.extra).c.get();
                        z.k_2 clock = (z.k_2) ((y.c_2) this.extra).j.get();
                        processor.getClass();
                        frameTracker.getClass();
                        characteristics.getClass();
                        clock.getClass();
                        CameraCharacteristics.Key<Integer> key = CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE;
                        key.getClass();
                        Integer timestampSource = (Integer) ((x.k0_2) characteristics).c(key);
                        if (timestampSource != null) {
                            timestampSource.intValue();
                        }
                        built = new b0.o_2(processor, frameTracker);
                        break;
                    }
                    case 7: {
                        Object processorLock = a0.l0_2.j0;
                        w.r_2 characteristics = (w.r_2) ((y.c_2) this.extra).c.get();
                        w.j_2 cameraGraphConfig = (w.j_2) ((y.c_2) this.extra).a.Y;
                        he.a(cameraGraphConfig);
                        y.d_2 parentComponent = (y.d_2) this.data;
                        Object emptyValue = h6.g_2.Y;
                        ((z.m_2) parentComponent.f.get()).getClass();
                        h6.g_2 requestCounter = new h6.g_2(12);
                        r8.a_2 controllerProvider = ((y.c_2) this.extra).g;
                        // The controller is passed as an unresolved provider, so it is not built
                        // when the processor is built.
                        built = new a0.l0_2(characteristics, cameraGraphConfig, requestCounter, controllerProvider);
                        break;
                    }
                    case 8: {
                        t0.m_2 graphInputs = ((y.c_2) this.extra).a;
                        w.n_2 graphId = (w.n_2) graphInputs.Z;
                        w.j_2 cameraGraphConfig = (w.j_2) graphInputs.Y;
                        he.a(cameraGraphConfig);
                        x.x_2 devices = (x.x_2) ((y.c_2) this.extra).b.get();
                        y.b_2 session = (y.b_2) ((y.d_2) this.data).y.get();
                        a0.x_2 graphListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        a0.l0_2 processor = (a0.l0_2) ((y.c_2) this.extra).f.get();
                        a0.m0_2 graphState = (a0.m0_2) ((y.c_2) this.extra).h.get();
                        devices.getClass();
                        session.getClass();
                        graphListener.getClass();
                        processor.getClass();
                        graphState.getClass();
                        r8.a_2 componentProvider = devices.e;
                        cameraGraphConfig.getClass();
                        // Fills the six fields that kind-17 get() reads: X graph id, Y config, Z
                        // listener, e0 processor, f0 graph state and g0 devices. They must all be
                        // set before any controller binding runs.
                        a6.g_2 controllerConfig = new a6.g_2();
                        controllerConfig.X = graphId;
                        controllerConfig.Y = cameraGraphConfig;
                        controllerConfig.Z = graphListener;
                        controllerConfig.e0 = processor;
                        controllerConfig.f0 = graphState;
                        controllerConfig.g0 = devices;
                        // The new component's parent comes from the devices object's provider, not
                        // from this holder's `data`.
                        y.d_2 parentComponent = (y.d_2) componentProvider.Y;
                        se controllerComponent = new se();
                        controllerComponent.b = parentComponent;
                        controllerComponent.a = controllerConfig;
                        // Bindings 1, 2, 3 and 0 are wrapped by w7.a_2.a. The session-factory
                        // holders for bindings 4 to 8 stay unwrapped, so each get() on them builds
                        // a new instance, and only the factory that binding 3 picks is ever built.
                        controllerComponent.c = w7.a_2.a(new TaggedHolder(parentComponent, controllerComponent, 1, 17));
                        controllerComponent.d = w7.a_2.a(new TaggedHolder(parentComponent, controllerComponent, 2, 17));
                        controllerComponent.e = new TaggedHolder(parentComponent, controllerComponent, 4, 17);
                        controllerComponent.k = new TaggedHolder(parentComponent, controllerComponent, 5, 17);
                        controllerComponent.f = new TaggedHolder(parentComponent, controllerComponent, 6, 17);
                        controllerComponent.g = new TaggedHolder(parentComponent, controllerComponent, 7, 17);
                        controllerComponent.h = new TaggedHolder(parentComponent, controllerComponent, 8, 17);
                        controllerComponent.i = w7.a_2.a(new TaggedHolder(parentComponent, controllerComponent, 3, 17));
                        controllerComponent.j = w7.a_2.a(new TaggedHolder(parentComponent, controllerComponent, 0, 17));
                        // Resolving binding 0 now pulls bindings 1, 2 and 3, and binding 3 pulls
                        // one of 4 to 8. This is why every component field is assigned before this
                        // call.
                        built = (x.g0_2) ((w7.b_2) controllerComponent.j).get();
                        // Registers the new controller in devices.g while holding devices.f, so
                        // other code that also locks devices.f sees the list change as a whole.
                        synchronized (devices.f) {
                            devices.g.add(built);
                        }
                        he.a(built);
                        break;
                    }
                    case 9: {
                        a0.l0_2 processor = (a0.l0_2) ((y.c_2) this.extra).f.get();
                        r8.a_2 controllerProvider = ((y.c_2) this.extra).g;
                        w.d0_2 cameraStatus = (w.d0_2) ((y.d_2) this.data).z.get();
                        processor.getClass();
                        controllerProvider.getClass();
                        cameraStatus.getClass();
                        e9.g_2 processorState = processor.f0;
                        built = new a0.m0_2(processor, controllerProvider, cameraStatus, processorState);
                        break;
                    }
                    case 10:
                        built = new b0.n_2();
                        break;
                    case 11: {
                        // Samples clock read latencies; the measured values are not kept.
                        long bestOffsetDelta = Long.MAX_VALUE;
                        long bestReadLatency = Long.MAX_VALUE;
                        // Each loop keeps the smallest of three readings. Readings of 900, 400 and
                        // 650 ns leave 400.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            long start = SystemClock.elapsedRealtimeNanos();
                            System.currentTimeMillis();
                            long elapsed = SystemClock.elapsedRealtimeNanos() - start;
                            if (elapsed < bestReadLatency) {
                                bestReadLatency = elapsed;
                            }
                        }
                        for (int attempt = 0; attempt < 3; attempt++) {
                            long before = System.nanoTime();
                            SystemClock.elapsedRealtimeNanos();
                            long after = System.nanoTime();
                            long elapsed = after - before;
                            if (elapsed < bestOffsetDelta) {
                                long midpoint = (before + after) / 2;
                                bestOffsetDelta = elapsed;
                            }
                        }
                        built = new z.k_2();
                        break;
                    }
                    case 12: {
                        b0.x_2 surfaceMap = (b0.x_2) ((y.c_2) this.extra).m.get();
                        a0.x_2 graphListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        y9.y_2 scope = (y9.y_2) ((y.c_2) this.extra).n.get();
                        built = new b0.c_2(surfaceMap, graphListener, scope);
                        break;
                    }
                    case 13:
                        built = new b0.x_2();
                        break;
                    case 14: {
                        z.m_2 threading = (z.m_2) ((y.d_2) this.data).f.get();
                        f1_2 parentJob = (f1_2) ((y.d_2) this.data).d.get();
                        threading.getClass();
                        parentJob.getClass();
                        // Builds the graph-wide scope the same way as the controller scope,
                        // differing only in the name "CXCP-Graph".
                        built = y9.z_2.a(CoroutineContext.Element.DefaultImpls.plus(new y9.a2_2(parentJob),
                                threading.f.plus(new y9.x_2("CXCP-Graph"))));
                        break;
                    }
                    case 15: {
                        b0.x_2 surfaceMap = (b0.x_2) ((y.c_2) this.extra).m.get();
                        a0.x_2 graphListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        y9.y_2 scope = (y9.y_2) ((y.c_2) this.extra).n.get();
                        built = new b0.d_2(surfaceMap, graphListener, scope);
                        break;
                    }
                    case 16: {
                        Object lifecycleLock = a0.g_2.n;
                        a0.x_2 graphListener = (a0.x_2) ((y.c_2) this.extra).e.get();
                        w.r_2 characteristics = (w.r_2) ((y.c_2) this.extra).c.get();
                        a0.b0_2 lifecycleState = (a0.b0_2) ((y.c_2) this.extra).q.get();
                        a0.c0_2 listener3A = (a0.c0_2) ((y.c_2) this.extra).d.get();
                        built = new a0.g_2(graphListener, characteristics, lifecycleState, listener3A);
                        break;
                    }
                    case 17:
                        built = new a0.b0_2();
                        break;
                    default:
                        throw new AssertionError(binding);
                }
                return built;
            }
        }
    }

    /**
     * Returns the value whose key is the greatest key not above `key`, or the first value when
     * `key` is below every key. With keys 0, 10 and 20, a key of 15 returns the value at 10. The
     * cursor in `index` persists between calls, so neighbouring lookups move only a few steps. The
     * array must hold at least one entry.
     */
    public Object valueFor(int key) {
        SparseArray values = (SparseArray) this.data;
        if (this.index == -1) {
            this.index = 0;
        }
        // Walks the cursor back while its key is above the requested one. With the cursor on 10, a
        // key of 5 moves it to position 0 and stops there.
        while (true) {
            int current = this.index;
            if (current <= 0 || key >= values.keyAt(current)) {
                break;
            } else {
                this.index--;
            }
        }
        // Walks the cursor forward while the next key is still at or below the requested one,
        // never past the last entry.
        while (this.index < values.size() - 1 && key >= values.keyAt(this.index + 1)) {
            this.index++;
        }
        return values.valueAt(this.index);
    }

    /**
     * Below API 35 this returns 2 without touching any view. Otherwise the Activity in `data` is
     * searched for the view id in `index`. A missing view is reported through q2_2.j and gives 0.
     */
    public int getContentSensitivity() {
        if (Build.VERSION.SDK_INT < 35) {
            return 2;
        }
        int viewId = this.index;
        Activity activity = (Activity) this.data;
        View view = activity.findViewById(viewId);
        if (view == null) {
            q2_2.j(o.x_2.l("FlutterView with ID ", viewId, "not found"));
            return 0;
        }
        int contentSensitivity = view.getContentSensitivity();
        return contentSensitivity;
    }

    /**
     * The builder takes the dispatcher's user agent, the session id and the current `index` as the
     * sequence number. `index` is then post-incremented, so on a kind-0 holder the first request
     * gets 0 and the next gets 1. If producing the authorization value throws e2.q0_2, the failure
     * is reported to the dispatcher and the request is still built without that header. Caller
     * headers are added after the generated ones, and the body is always the empty string.
     */
    public RequestMessage buildRequest(int method, String sessionId, Map headers, Uri uri) {
        ApiDispatcher source = (ApiDispatcher) this.extra;
        a0.y_2 builder = new a0.y_2(source.userAgent, sessionId, this.index++);
        if (source.authenticator != null) {
            source.credentials.getClass();
            try {
                builder.n("Authorization", source.authenticator.a(source.credentials, uri, method));
            } catch (e2.q0_2 error) {
                ApiDispatcher.reportFailure(source, new RequestFailure(error));
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            builder.n((String) entry.getKey(), (String) entry.getValue());
        }
        return new RequestMessage(uri, method, new RequestHeaders(builder), "");
    }

    /**
     * Iterates over a snapshot of the CopyOnWriteArrayList, so listeners added or removed during
     * the pass do not change it. Each entry's listener is wrapped with the event in a ListenerTask
     * and handed to g2.s0_2.W together with the entry's `a` field.
     */
    public void notifyListeners(g2.k_2 event) {
        Iterator it = ((CopyOnWriteArrayList) this.extra).iterator();
        while (it.hasNext()) {
            g3.k0_2 listenerEntry = (g3.k0_2) it.next();
            Object listener = listenerEntry.b;
            g2.s0_2.W(listenerEntry.a, new ListenerTask(29, event, listener));
        }
    }

    /**
     * Differs from notifyLoadEnded only in the final g3.i0_2 argument, 1 here and 0 there. Both
     * times pass through g2.s0_2.j0 first.
     */
    public void notifyLoadStopped(g3.w_2 loadInfo, int dataType, int track, e2.p_2 format, int reason, Object payload, long startTime, long endTime) {
        g3.b0_2 mediaData = new g3.b0_2(dataType, track, format, reason, payload, g2.s0_2.j0(startTime), g2.s0_2.j0(endTime));
        notifyListeners(new g3.i0_2(this, loadInfo, mediaData, 1));
    }

    /**
     * Shorthand that passes track -1, no format, reason 0, no payload and the unset sentinel for
     * both times.
     */
    public void notifyLoadEnded(g3.w_2 loadInfo, int dataType) {
        notifyLoadEnded(loadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L);
    }

    public void notifyLoadEnded(g3.w_2 loadInfo, int dataType, int track, e2.p_2 format, int reason, Object payload, long startTime, long endTime) {
        g3.b0_2 mediaData = new g3.b0_2(dataType, track, format, reason, payload, g2.s0_2.j0(startTime), g2.s0_2.j0(endTime));
        notifyListeners(new g3.i0_2(this, loadInfo, mediaData, 0));
    }

    /**
     * Carries the IOException and the canceled flag into g3.j0_2 next to the same media data the
     * other load events build.
     */
    public void notifyLoadFailed(g3.w_2 loadInfo, int dataType, int track, e2.p_2 format, int reason, Object payload, long startTime, long endTime, IOException error, boolean canceled) {
        g3.b0_2 mediaData = new g3.b0_2(dataType, track, format, reason, payload, g2.s0_2.j0(startTime), g2.s0_2.j0(endTime));
        notifyListeners(new g3.j0_2(this, loadInfo, mediaData, error, canceled));
    }

    /**
     * Uses the same defaults as the short notifyLoadEnded overload and forwards the error and flag
     * unchanged.
     */
    public void notifyLoadFailed(g3.w_2 loadInfo, int dataType, IOException error, boolean canceled) {
        notifyLoadFailed(loadInfo, dataType, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, error, canceled);
    }

    /**
     * Below API 35 this reports through q2_2.k and returns without changing anything. A missing
     * view is reported through q2_2.j. When the view already has the requested value it returns
     * early, so invalidate() runs only after a real change.
     */
    public void setContentSensitivity(int value) {
        if (Build.VERSION.SDK_INT < 35) {
            q2_2.k("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
            return;
        }
        int viewId = this.index;
        Activity activity = (Activity) this.data;
        View view = activity.findViewById(viewId);
        if (view == null) {
            q2_2.j(o.x_2.l("FlutterView with ID ", viewId, "not found"));
            return;
        }
        if (view.getContentSensitivity() == value) {
            return;
        }
        view.setContentSensitivity(value);
        view.invalidate();
    }

    /**
     * Creates and starts a HandlerThread named "Sqflite" whose priority comes from `index`, then
     * builds the Handler on its looper. Because HandlerThread.getLooper() waits until the started
     * thread has a looper, `extra` is ready when this returns. c() needs this to have run first.
     */
    @Override
    public void start() {
        Thread thread = new HandlerThread("Sqflite", this.index);
        this.data = thread;
        thread.start();
        this.extra = new Handler(((HandlerThread) this.data).getLooper());
    }

    /**
     * Quits the thread and clears both fields. A second call finds `data` null and does nothing,
     * and a later c() throws NullPointerException because `extra` is null.
     */
    @Override
    public void b() {
        HandlerThread handlerThread = (HandlerThread) this.data;
        if (handlerThread != null) {
            handlerThread.quit();
            this.data = null;
            this.extra = null;
        }
    }

    /**
     * Calls E on the owner's `d` with the target, the next position and false. A stored position
     * of 3 passes 4. The return value is always null.
     */
    @Override
    public Object t() {
        i.o0_2 owner = (i.o0_2) this.data;
        v5.b_2 target = (v5.b_2) this.extra;
        int position = this.index;
        ((a6.d_2) owner.d).E(target, position + 1, false);
        return null;
    }

    /**
     * Kind 9 renders a status line. Any protocol other than HTTP_1_0 prints "HTTP/1.1", so an
     * index of 200 with "OK" gives "HTTP/1.1 200 OK". All other kinds use Object.toString().
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 9:
                StringBuilder builder = new StringBuilder();
                if (((ja.z_2) this.data) == ja.z_2.HTTP_1_0) {
                    builder.append("HTTP/1.0");
                } else {
                    builder.append("HTTP/1.1");
                }
                builder.append(' ').append(this.index).append(' ').append((String) this.extra);
                return builder.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Same media data as the other load events, with the attempt count passed into g3.h0_2.
     */
    public void notifyLoadBegan(g3.w_2 loadInfo, int dataType, int track, e2.p_2 format, int reason, Object payload, long startTime, long endTime, int attempt) {
        g3.b0_2 mediaData = new g3.b0_2(dataType, track, format, reason, payload, g2.s0_2.j0(startTime), g2.s0_2.j0(endTime));
        notifyListeners(new g3.h0_2(this, loadInfo, mediaData, attempt, 0));
    }

    /**
     * Posts the task's runnable `b` to the Handler made by start(), so the task runs on the
     * "Sqflite" thread.
     */
    @Override
    public void c(u7.f_2 task) {
        ((Handler) this.extra).post(task.b);
    }

    /**
     * Always reports data type 1 and reason 3, with no format or payload. The period id in `data`
     * must be non-null or getClass() throws before anything is sent.
     */
    public void notifyTimeRange(int track, long startTime, long endTime) {
        g3.b0_2 mediaData = new g3.b0_2(1, track, null, 3, null, g2.s0_2.j0(startTime), g2.s0_2.j0(endTime));
        g3.f0_2 periodId = (g3.f0_2) this.data;
        periodId.getClass();
        notifyListeners(new a8.p_2(this, periodId, mediaData, 2));
    }

    /**
     * Returns -1 with the found time when the first timed packet is already past the target. It
     * returns 0 with an offset when a packet lies within 100000 of the target or the target falls
     * between two packets. It returns -2 with the last time when every packet is earlier. It
     * returns m3.i_2.d when no packet carried a time.
     */
    @Override
    public m3.i_2 h(m3.p_2 input, long targetTime) {
        long position = input.getPosition();
        // Searches at most 112800 bytes, which is 600 packets of 188. Fewer are read near the end,
        // so a length of 1000 at position 400 searches 600 bytes.
        int bytesToSearch = (int) Math.min(112800, input.getLength() - position);
        g2.b0_2 buffer = (g2.b0_2) this.extra;
        buffer.K(bytesToSearch);
        input.y(buffer.a, 0, bytesToSearch);
        int limit = buffer.c;
        long lastPacketEnd = -1L;
        long lastTimedPacketStart = -1L;
        long lastTime = -9223372036854775807L;
        // Scans 188-byte transport packets (sync byte 0x47) for timestamps around the target.
        while (buffer.a() >= 188) {
            byte[] bytes = buffer.a;
            int packetStart;
            // Skips bytes until the next sync byte, so a window that starts mid-packet realigns on
            // the first sync byte found.
            for (packetStart = buffer.b; packetStart < limit && bytes[packetStart] != 71; packetStart++) {
            }
            // A packet that would run past the bytes read ends the scan, and it is not counted in
            // the last packet end.
            int packetEnd = packetStart + 188;
            if (packetEnd > limit) {
                break;
            }
            // id.a returns the unset sentinel when this packet has no time. Such packets are
            // stepped over without changing the last timed packet.
            long rawTime = id.a(buffer, packetStart, this.index);
            if (rawTime != -9223372036854775807L) {
                long time = ((g2.p0_2) this.data).b(rawTime);
                if (time > targetTime) {
                    if (lastTime == -9223372036854775807L) {
                        return new m3.i_2(-1, time, position);
                    }
                    // The target lies between the previous timed packet and this one, so the
                    // search resumes at the start of the previous packet.
                    return new m3.i_2(0, -9223372036854775807L, position + lastTimedPacketStart);
                }
                // Target 500000 with packet times 100000, 350000 and 450000: the first two plus
                // 100000 stay at or below the target and are recorded, while 450000 plus 100000
                // exceeds it, so that packet's offset is returned.
                if (100000L + time > targetTime) {
                    return new m3.i_2(0, -9223372036854775807L, position + packetStart);
                }
                lastTime = time;
                lastTimedPacketStart = packetStart;
            }
            // Moves the read position past the whole packet and records its end, which the -2
            // result uses as the place to continue.
            buffer.N(packetEnd);
            lastPacketEnd = packetEnd;
        }
        if (lastTime != -9223372036854775807L) {
            return new m3.i_2(-2, lastTime, position + lastPacketEnd);
        }
        return m3.i_2.d;
    }

    /**
     * For a Collection the array grows once, up front, to hold the combined pairs. For example, 3
     * pairs in 8 slots plus 4 more entries need 14 slots, and f7.g0_2.b picks the new length. Any
     * other Iterable grows only inside put(). Every element must be a Map.Entry, otherwise the
     * cast throws part way through and leaves the earlier pairs stored.
     */
    public TaggedHolder putAll(Iterable iterable) {
        if (iterable instanceof Collection) {
            int size = this.index;
            int required = (((Collection) iterable).size() + size) * 2;
            Object[] array = (Object[]) this.data;
            if (required > array.length) {
                this.data = Arrays.copyOf(array, f7.g0_2.b(array.length, required));
            }
        }
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * Reads the numeric "CSeq" header. A missing header throws NullPointerException and a
     * non-numeric one throws NumberFormatException. Whether that sequence already has a pending
     * entry is passed to w6.w0_2.p before the message is appended to the dispatcher's pending
     * table. The message is then serialized and sent through the message channel. It is kept in
     * `data` so sendRequestWithHeaders() can rebuild it.
     */
    public void handleResponse(RequestMessage requestData) {
        String sequenceValue = requestData.headers.get("CSeq");
        sequenceValue.getClass();
        int sequence = Integer.parseInt(sequenceValue);
        ApiDispatcher dispatcher = (ApiDispatcher) this.extra;
        SparseArray pending = dispatcher.pendingRequests;
        w6.w0_2.p(pending.get(sequence) == null);
        pending.append(sequence, requestData);
        f7.w1_2 lines = DispatcherHolder.serialize(requestData);
        dispatcher.messageChannel.c(lines);
        this.data = requestData;
    }

    /**
     * Grows when index + 1 pairs need more slots than the array has, then stores the pair at slots
     * 2 * index and 2 * index + 1. With index 3 in an 8-slot array nothing grows, the pair fills
     * slots 6 and 7 and index becomes 4. The next put needs 10 slots and copies the array first.
     */
    public TaggedHolder put(Object key, Object value) {
        int required = (this.index + 1) * 2;
        Object[] array = (Object[]) this.data;
        if (required > array.length) {
            this.data = Arrays.copyOf(array, f7.g0_2.b(array.length, required));
        }
        // f7.t_2.d sees the key and value before anything is written, so an exception from it
        // leaves the array and count unchanged.
        f7.t_2.d(key, value);
        Object[] entries = (Object[]) this.data;
        int size = this.index;
        int slot = size * 2;
        entries[slot] = key;
        entries[slot + 1] = value;
        this.index = size + 1;
        return this;
    }

    /**
     * Uses the same layout as put(), but ce.a picks the grown length, f7.t_2.d is not called and
     * nothing is returned for chaining.
     */
    public void appendPair(String key, h6.c_2 builder) {
        int newSize = this.index + 1;
        Object[] array = (Object[]) this.data;
        int length = array.length;
        int required = newSize + newSize;
        if (required > length) {
            this.data = Arrays.copyOf(array, ce.a(length, required));
        }
        Object[] entries = (Object[]) this.data;
        int size = this.index;
        int slot = size + size;
        entries[slot] = key;
        entries[slot + 1] = builder;
        this.index = size + 1;
    }

    /**
     * Handles a received item list for the kind-15 layout. A c1_2 task is built from this holder,
     * the position, the items, the controller and 1, wrapped with the session and controller in
     * u2.o_2, and handed to g2.s0_2.W with the session's handler `l`.
     */
    @Override
    public void a(Object receivedObject) {
        List items = (List) receivedObject;
        s1_2 session = ((f2_2) this.extra).g;
        Handler handler = session.l;
        j1_2 controller = (j1_2) this.data;
        int position = this.index;
        c1_2 task = new c1_2(this, position, items, controller, 1);
        g2.s0_2.W(handler, new u2.o_2(session, controller, task));
    }

    /**
     * The error is discarded and no state changes, so a failure leaves nothing behind for a() to
     * see.
     */
    @Override
    public void e(Throwable error) {
    }

    /**
     * Rebuilds the request stored by handleResponse() with a fresh sequence number and the
     * dispatcher's current session id. It copies every header except CSeq, User-Agent, Session and
     * Authorization, because buildRequest() generates those again. Each kept header takes the
     * value f7.t_2.l returns for its value collection. Calling this before any request was
     * recorded throws NullPointerException.
     */
    public void sendRequestWithHeaders() {
        ((RequestMessage) this.data).getClass();
        f7.n0_2 headerValues = ((RequestMessage) this.data).headers.values;
        HashMap headers = new HashMap<>();
        for (String name : (Iterable<String>) headerValues.f0.keySet()) {
            if (!name.equals("CSeq") && !name.equals("User-Agent") && !name.equals("Session") && !name.equals("Authorization")) {
                headers.put(name, (String) f7.t_2.l(headerValues.get(name)));
            }
        }
        RequestMessage lastRequest = (RequestMessage) this.data;
        handleResponse(buildRequest(lastRequest.method, ((ApiDispatcher) this.extra).sessionId, headers, lastRequest.uri));
    }

    /**
     * Kind 6 is the layout the notify methods need: `extra` is the listener list, `index` the
     * position and `data` the period id read by notifyTimeRange().
     */
    public TaggedHolder(CopyOnWriteArrayList listeners, int position, g3.f0_2 periodId) {
        this.kind = 6;
        this.extra = listeners;
        this.index = position;
        this.data = periodId;
    }

    /**
     * Kind 0 leaves `index` at 0, so the first request built gets sequence number 0, and `data`
     * stays null until handleResponse() records a request.
     */
    public TaggedHolder(ApiDispatcher dispatcher) {
        this.kind = 0;
        this.extra = dispatcher;
    }
}
