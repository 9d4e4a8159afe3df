/*
 * Funnels more than a dozen unrelated callback interfaces through one class. The integer `kind`
 * decides what the single `target` field holds, and every method casts `target` to the type it
 * expects. The kind-only constructor seeds `target` with a default for that kind, while the typed
 * constructors fix both kind and target. Nothing checks that a method is called on a wrapper of
 * the matching kind, so a mismatch surfaces as a ClassCastException. Paths here map cursor names
 * to pointer icons, post a gzip JSON request, merge track groups, run compare-and-set state
 * updates, shut a camera provider down on failure and forward channel results.
 */
package app.runtime

import android.app.Notification
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.PointerIcon

import app.async.n0_2
import app.async.x0_2

import d0.x_2
import d0.y_2

import e8.t_2

import app.camera.m0_2

import g3.h1
import g3.i1_2
import g3.s1_2

import j0.t0_2
import j0.t1_2

import k6.q_2

import k7.a0_2

import kotlin.coroutines.jvm.internal.ContinuationImpl

import app.barcode2.v_2

import t.q0_2

import t0.m_2

import t1.h0_2
import t1.r0
import t1.s0_2

import t7.h

import u2.k_2

import u5.j_2
import u5.n_2

import app.media.q2_2

import w6.g0_2
import w6.pb
import w6.ub
import w6.ye
import w6.ze

import x.h3_2
import x.j3_2
import x.k3_2

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * One instance serves exactly one role, chosen by `kind`. The other interface methods cast
 * `target` to a type that doesn't fit that role and throw if called.
 */
open class DelegateWrapper : h1, t1_2, v7.c_2, t1.g_2, x5.b_2, w7.b_2, p8.i_2, o0.c_2 {
    /**
     * Fixed at construction. It picks the default `target` in the first constructor and the branch
     * in `get()`.
     */
    val kind: Int
    /**
     * Mutable and nullable. Methods cast it without checks, and `setIfAbsent` replaces it only
     * while it is null.
     */
    var target: Any? = null

    /**
     * Any kind not listed below, for example 5, falls through to a fresh AtomicInteger(0).
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            2 -> run {
                target = n0_2.b(s0_2.b)
            }
            3 -> run {
                target = m0_2.j()
            }
            6 -> run {
                target = u2.d_2(5, 1.0f, false)
            }
            8 -> run {
                target = SparseArray<Any>()
            }
            12 -> run {
                target = d9.u_2.X
            }
            26 -> run {
                target = ha.b_2()
            }
            else -> run {
                target = AtomicInteger(0)
            }
        }
    }

    /**
     * Leaves `target` null, so it stays empty until assigned, for example through `setIfAbsent`.
     */
    constructor(kind: Int, value: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the caller's object as is. `onListen` uses this form with kind 23 to wrap an event
     * sink.
     */
    constructor(kind: Int, any: Any?) {
        this.kind = kind
        target = any
    }

    /**
     * Kind 10. `t()` later returns this same object.
     */
    constructor(format: t0_2) {
        kind = 10
        target = format
    }

    /**
     * Kind 13 keeps the flag in an AtomicBoolean so it can be read and flipped atomically.
     */
    constructor(value: Boolean) {
        kind = 13
        target = AtomicBoolean(value)
    }

    /**
     * `target` starts from the PENDING state value. `awaitSuspended` later tries to swap PENDING
     * for CREATING.
     */
    constructor(video: h3_2) {
        kind = 21
        target = ye.c(j3_2.PENDING)
    }

    constructor(promise: i.a_2) {
        kind = 28
        target = m_2(promise)
    }

    constructor(notification: Notification) {
        kind = 15
        target = notification
    }

    /**
     * Forwards to the same `t1.g_2` target that `r` uses.
     */
    override fun A(): ba.g_2 {
        return (target as t1.g_2).A()
    }

    // Maps a cursor kind name to a system pointer icon type; unknown kinds use the basic arrow.
    fun applySystemCursor(cursorKind: String) {
        // The view comes from `target`'s `Y` field. It must also be a `t_2`, because that cast
        // supplies the Context below.
        val view = (target as q_2).Y as r8.b_2
        val basic = 1000
        // The name table lives in the static `q_2.e0`. It is built on the first call and reused by
        // every later call and every instance.
        if (q_2.e0 == null) {
            val cursors = e8.f0_2<String, Int>(0)
            cursors.put("alias", 1010)
            cursors.put("allScroll", 1013)
            cursors.put("basic", basic)
            cursors.put("cell", 1006)
            cursors.put("click", 1002)
            cursors.put("contextMenu", 1001)
            cursors.put("copy", 1011)
            cursors.put("forbidden", 1012)
            cursors.put("grab", 1020)
            cursors.put("grabbing", 1021)
            cursors.put("help", 1003)
            cursors.put("move", 1013)
            cursors.put("none", 0)
            cursors.put("noDrop", 1012)
            cursors.put("precise", 1007)
            cursors.put("text", 1008)
            cursors.put("resizeColumn", 1014)
            cursors.put("resizeDown", 1015)
            cursors.put("resizeDownLeft", 1016)
            cursors.put("resizeDownRight", 1017)
            // Several names share one value. For example, resizeLeft, resizeRight, resizeLeftRight
            // and resizeColumn all give the same icon.
            cursors.put("resizeLeft", 1014)
            cursors.put("resizeLeftRight", 1014)
            cursors.put("resizeRight", 1014)
            cursors.put("resizeRow", 1015)
            cursors.put("resizeUp", 1015)
            cursors.put("resizeUpDown", 1015)
            cursors.put("resizeUpLeft", 1017)
            cursors.put("resizeUpRight", 1016)
            cursors.put("resizeUpLeftDownRight", 1017)
            cursors.put("resizeUpRightDownLeft", 1016)
            cursors.put("verticalText", 1009)
            cursors.put("wait", 1004)
            cursors.put("zoomIn", 1018)
            cursors.put("zoomOut", 1019)
            q_2.e0 = cursors
        }
        // Unknown names fall back to `basic`. For example, "zoomIn" gives 1018, while "spinner",
        // which is not in the table, gives 1000.
        val iconType = q_2.e0.getOrDefault(cursorKind, basic) as Int
        // `getSystemIcon` takes the type number from the table and needs a Context, which is why
        // the view is cast to `t_2`.
        view.setPointerIcon(PointerIcon.getSystemIcon((view as t_2).getContext(), iconType))
    }

    /**
     * Returns `a3.f0_2` holding the status code, a redirect URL or null, and a next-request delay.
     * Failures while connecting or writing become synthetic 500 or 400 results instead of
     * exceptions.
     */
    fun sendRequest(input: s0.b_2): a3.f0_2 {
        val backend = target as t5.b_2
        val url = input.Y as URL
        ze.a("CctTransportBackend", "Making request to: %s", url)
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 000 ms, while the read timeout comes from
        // `backend.g`.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.g)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed automatically, so 301, 302 and 307 reach the `when` below and
        // are returned with their Location.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is sent only when `input.e0` is non-null.
        val apiKey = input.e0 as String?
        apiKey?.let { key -> httpURLConnection.setRequestProperty("X-Goog-Api-Key", key) }
        try {
            // The nested `use` blocks close the gzip stream before the connection stream. This
            // writes the gzip trailer before the response is read.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    val encoderSource = backend.a
                    val request = input.Z as j_2
                    val outputStreamWriter = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    val encoderConfig = encoderSource.Y as o7.d_2
                    val encoder =
                        o7.e(outputStreamWriter, encoderConfig.X, encoderConfig.Y, encoderConfig.Z, encoderConfig.e0)
                    encoder.a(request)
                    encoder.c()
                    // Flushes the buffered writer so every encoded character reaches the gzip
                    // stream before it closes.
                    encoder.b.flush()
                }
            }
        } catch (e: ConnectException) {
            // An unreachable or unresolved host is reported as status 500 rather than thrown.
            Log.e(
                "TransportRuntime." + "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return a3.f0_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e(
                "TransportRuntime." + "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return a3.f0_2(500, null, 0L)
        } catch (e2: m7.b_2) {
            Log.e(
                "TransportRuntime." + "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e2
            )
            // Encoding failures and any other write error map to 400.
            return a3.f0_2(400, null, 0L)
        } catch (e2: IOException) {
            Log.e(
                "TransportRuntime." + "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e2
            )
            return a3.f0_2(400, null, 0L)
        }
        // This call sits outside the try, so an IOException while reading the status propagates to
        // the caller.
        val responseCode = httpURLConnection.getResponseCode()
        Log.i(
            "TransportRuntime." + "CctTransportBackend",
            q0_2.b(responseCode, "Status Code: ")
        )
        Log.i(
            "TransportRuntime." + "CctTransportBackend",
            "Content-Type: ${httpURLConnection.getHeaderField("Content-Type")}"
        )
        Log.i(
            "TransportRuntime." + "CctTransportBackend",
            "Content-Encoding: ${httpURLConnection.getHeaderField("Content-Encoding")}"
        )
        // Only a 200 response has its body parsed. Every other status carries a delay of 0.
        return when (responseCode) {
            200 -> {
                httpURLConnection.getInputStream().use { inputStream ->
                    val responseStream: InputStream =
                        if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                            GZIPInputStream(inputStream)
                        } else {
                            inputStream
                        }
                    responseStream.use { bodyStream ->
                        val nextRequestMillis = n_2.a(
                            BufferedReader(
                                InputStreamReader(
                                    bodyStream
                                )
                            )
                        ).a
                        a3.f0_2(responseCode, null, nextRequestMillis)
                    }
                }
            }

            301, 302, 307 -> {
                // Hands the Location header back as a URL so the caller decides whether to resend.
                a3.f0_2(
                    responseCode,
                    URL(httpURLConnection.getHeaderField("Location")),
                    0L
                )
            }

            else -> a3.f0_2(responseCode, null, 0L)
        }
    }

    /**
     * A hand-written suspend state machine. The frame keeps the resumed value in `X` and the label
     * in `Z`.
     */
    fun awaitSuspended(continuation: ContinuationImpl): Any? {
        // Reuse the frame when it was created for this call, otherwise start a new one.
        val frame: k3_2 =
            if (continuation is k3_2 && (continuation.Z and Int.MIN_VALUE) != 0) {
                // The sign bit marks a frame already created for this call. Clearing it restores
                // the plain label before it is read.
                continuation.also { it.Z -= Int.MIN_VALUE }
            } else {
                k3_2(this, continuation)
            }
        val result = frame.X
        val label = frame.Z
        if (label == 0) {
            kotlin.a_2.b(result)
            throw NullPointerException()
        } else if (label == 1) {
            kotlin.a_2.b(result)
            if ((target as x9.d_2).a(
                    j3_2.PENDING,
                    j3_2.CREATING
                )
            ) {
                return Unit
            }
            throw NullPointerException()
        } else {
            // Any other label means the frame was resumed without being started.
            q2_2.k("call to 'resume' before 'invoke' with coroutine")
            return null
        }
    }

    fun currentState(): r0 {
        return (target as x0_2).h() as r0
    }

    /**
     * Called once each time a child period finishes preparing. `s0` counts the children still
     * pending, and only the call that brings it to 0 merges. With three children, the third call
     * does the work.
     */
    fun buildMergedConfig() {
        val mergingPeriod = target as k_2
        val remaining = mergingPeriod.s0 - 1
        mergingPeriod.s0 = remaining
        if (remaining <= 0) {
            // The first pass sums group counts so the array is sized exactly. For example,
            // children with 2 and 3 groups give 5 slots.
            var size = 0
            for (period in mergingPeriod.u0) {
                period.s()
                size += period.J0.a
            }
            val trackGroups = arrayOfNulls<e2.j1_2>(size)
            var groupIndex = 0
            // The second pass copies groups in child order, so the first child's groups take the
            // lowest indices.
            for (period in mergingPeriod.u0) {
                period.s()
                val groupCount = period.J0.a
                for (periodGroupIndex in 0 until groupCount) {
                    period.s()
                    trackGroups[groupIndex] = period.J0.a(periodGroupIndex)
                    groupIndex++
                }
            }
            // `t0` must be set before the callback `r0.x` runs, so the callback sees the merged
            // groups.
            mergingPeriod.t0 = s1_2(trackGroups)
            mergingPeriod.r0.x(mergingPeriod)
        }
    }

    fun markCreated() {
        val state = target as x9.d_2
        // Stores CREATED whatever the previous state was, then checks that it replaced CREATING.
        if (x9.d_2.b.getAndSet(state, j3_2.CREATED) != j3_2.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Retries a compare-and-set on the flow until no other writer changed the value between the
     * read and the write.
     */
    fun updateState(newState: r0) {
        val stateFlow = target as x0_2
        var current: Any?
        var updated: Any?
        do {
            current = stateFlow.h()
            val cached = current as r0?
            updated = cached
            // An empty state (`k0_2` or `s0_2.b`) is always replaced by `newState`.
            if (cached !is t1.k0_2 && cached != s0_2.b) {
                if (cached !is t1.c_2) {
                    if (cached !is h0_2) {
                        if (cached is t1.j0_2) {
                            q2_2.k("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return
                        }
                        a1.g_2.i()
                        return
                    }
                } else if (newState.a > cached.a) {
                    updated = newState
                }
            } else {
                updated = newState
            }
            // Null values are compared and stored as the flow's null marker.
            val nullSymbol: da.u_2 = ca.c_2.b
            if (current == null) {
                current = nullSymbol
            }
            if (updated == null) {
                updated = nullSymbol
            }
        } while (!stateFlow.j(current, updated))
    }

    /**
     * Results are ignored for this role.
     */
    override fun a(result: Any?) {
        return
    }

    /**
     * On failure, runs a shutdown task on the main thread, detaches this provider's listeners from
     * the camera instance, shuts that instance down and resets the provider.
     */
    override fun e(failureException: Throwable) {
        val provider = target as z0.d_2
        val shutdownTask = h(14, provider)
        val looper: Looper = Looper.getMainLooper()
        // On the main thread the task runs inline. Otherwise it is posted, and this thread blocks
        // until the task counts down the latch.
        if (pb.b()) {
            shutdownTask.run()
        } else {
            val countDownLatch = CountDownLatch(1)
            ub.f(
                "Unable to post to main thread",
                Handler(looper).post(g3.r0(7, shutdownTask, countDownLatch))
            )
            try {
                // If the main thread has not run the task within 30 s, this throws. An interrupt
                // while waiting is rethrown wrapped in `c9.b_2`.
                if (!countDownLatch.await(30000L, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("Timeout to wait main thread execution")
                }
            } catch (e: InterruptedException) {
                throw c9.b_2(e)
            }
        }
        val cameraX = provider.e
        val shutdownFuture: a0_2
        if (cameraX != null) {
            // Drop the listeners registered for this provider, keeping the order of the rest.
            val listeners = cameraX.n.n
            val lastIndex = listeners.size - 1
            var keptCount = 0
            if (lastIndex >= 0) {
                var writeIndex = 0
                var readIndex = 0
                while (true) {
                    val listener = listeners.get(readIndex)
                    if (!(listener as j0.j0_2).a.equals(provider)) {
                        if (writeIndex != readIndex) {
                            listeners.set(writeIndex, listener)
                        }
                        writeIndex++
                    }
                    if (readIndex == lastIndex) {
                        keptCount = writeIndex
                        break
                    }
                    readIndex++
                }
            }
            if (keptCount < listeners.size) {
                // Removes from the end down to `keptCount`, so no element shifts. In the example,
                // index 3 is removed and then index 2.
                var removeIndex = listeners.size - 1
                if (keptCount <= removeIndex) {
                    while (true) {
                        listeners.removeAt(removeIndex)
                        if (removeIndex == keptCount) {
                            break
                        }
                        removeIndex--
                    }
                }
            }
            val cameraXInstance = provider.e!!
            synchronized(cameraXInstance.b) {
                // Pending retries posted with "retry_token" are cancelled under the instance lock,
                // so none can run after shutdown begins.
                cameraXInstance.e.removeCallbacksAndMessages("retry_token")
                val ordinal = cameraXInstance.p.ordinal
                // Ordinal 0 marks SHUTDOWN and uses the completed `o0.h.Z`. Ordinal 1 throws.
                // Ordinals 2 and 3 mark SHUTDOWN and start a new shutdown future. Any later
                // ordinal reuses the existing `q`.
                shutdownFuture = if (ordinal != 0) {
                    if (ordinal == 1) {
                        throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                    } else if (ordinal == 2 || ordinal == 3) {
                        cameraXInstance.p = x_2.SHUTDOWN
                        y_2.a(cameraXInstance.r)
                        cameraXInstance.q = g0_2.a(v_2(11, cameraXInstance))
                    }
                    cameraXInstance.q
                } else {
                    cameraXInstance.p = x_2.SHUTDOWN
                    o0.h.Z
                }
            }
        } else {
            shutdownFuture = o0.h.Z
        }
        // The provider's fields are cleared under its own lock, so a concurrent reader sees either
        // the old state or the reset one.
        synchronized(provider.a) {
            provider.c = null
            provider.d = shutdownFuture
            provider.h_2.clear()
            provider.i.clear()
        }
        // Runs only after the reset, so it observes the cleared fields.
        provider.f(null, null)
    }

    override fun get(): Any? {
        when (kind) {
            // Kind 17 builds a new `s0.b_2` from the stored context on every call.
            17 -> {
                val contextHolder = target as j0.j1_2
                return s0.b_2(contextHolder.Y as Context, h6.g_2(22), h6.g_2(21), 18)
            }

            else -> {
                // Every other kind forwards to a nested `w7.b_2` target.
                val delegate = target as w7.b_2?
                return if (delegate != null) {
                    delegate.get()
                } else {
                    a1.g_2.m()
                    null
                }
            }
        }
    }

    /**
     * Reports a failure with the fixed error code "sqlite_error" and the given message and
     * details.
     */
    override fun m(code: String, result: Any?) {
        (target as p8.p_2).error("sqlite_error", code, result)
    }

    override fun onCancel(arguments: Any?) {
        // Clearing `Y` before `u()` stops later events from reaching the cancelled sink.
        val listenerHolder = (target as x8.f0_2).a
        listenerHolder.Y = null
        listenerHolder.u()
    }

    override fun onListen(arguments: Any?, eventSink: p8.g_2) {
        // Wraps the sink as kind 23 and stores it before `u()` runs, so `u()` sees the new sink.
        val sinkWrapper = DelegateWrapper(23, eventSink as p8.h)
        val listenerHolder = (target as x8.f0_2).a
        listenerHolder.Y = sinkWrapper
        listenerHolder.u()
    }

    override suspend fun r(block: n9.p_2): Any? {
        // Wraps the block in `w1.b_2` before passing it to the target.
        return (target as t1.g_2).r(w1.b_2(block, null, 0))
    }

    override fun success(result: Any?) {
        (target as p8.p_2).success(result)
    }

    override fun t(): t0_2 {
        // Valid only for a wrapper built with the `t0_2` constructor (kind 10).
        return target as t0_2
    }

    override fun z(wakeup: i1_2) {
        val mergingPeriod = target as k_2
        // Passes the merging period itself, not the waking child, to its callback.
        mergingPeriod.r0.z(mergingPeriod)
    }

    companion object {
        @JvmStatic
        fun setIfAbsent(wrapper: DelegateWrapper, delegate: w7.b_2) {
            if ((wrapper.target as w7.b_2?) == null) {
                wrapper.target = delegate
                return
            }
            a1.g_2.m()
        }
    }
}
