/*
 * Sixteen coroutine bodies share this one suspend-lambda class, and kind chooses which one runs.
 * The bodies cover flow sharing and collection, channel-flow production, an activity listener,
 * camera-set handling, data store reads and updates, camera shutdown and opening, a queue
 * processor and intent building. invoke calls create, which copies the captured fields into a new
 * instance, and then runs that copy's invokeSuspend with a successful Unit. invokeSuspend branches
 * first on kind and then on label, which records where a suspended run resumes. Before most
 * suspending calls, a body saves the locals it needs later into first or owner so that a resume
 * can restore them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.async

import android.app.Activity
import android.content.Intent
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.SharingCommand
import t.g1_2
import w6.xd
import x.c3_2
import x.e2_2
import y9.q1_2

/**
 * One suspend lambda class shared by several bodies: [kind] selects the body,
 * [first], [second] and [owner] hold its captured values and its argument.
 */
class SuspendTaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Holds 0 on a fresh run and is then set to the resume point just before a suspending call.
     * Any label that a body does not handle throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Read by both create and invokeSuspend to choose the body. Any value other than 0 through 14
     * runs the final branch.
     */
    @JvmField
    val kind: Int

    /**
     * Holds a captured value. Kinds 8, 9, 11 and 14 also use it as a slot that keeps a local
     * across a suspension, and kinds 9 and 11 reset it to null before their last wait.
     */
    @JvmField
    var first: Any? = null

    /**
     * Captured once and never reassigned. create shares the same reference with every copy, so an
     * object here, such as the flag in kind 5, is shared by all runs of one template.
     */
    @JvmField
    val second: Any?

    @JvmField
    var owner: Any? = null

    /**
     * Fixes kind 10. owner, which is the scope argument of a run, is filled in later by create.
     */
    constructor(dataStore: t1.y_2, transform: Function2<*, *, *>, continuation: Continuation<Any?>?) : super(2, continuation) {
        kind = 10
        first = dataStore
        second = transform
    }

    /**
     * Fills all three value fields for kinds whose body needs a captured owner, such as 1, 12 and
     * 13.
     */
    constructor(owner: Any?, first: Any?, second: Any?, continuation: Continuation<Any?>?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.owner = owner
        this.first = first
        this.second = second
    }

    /**
     * Leaves owner null. create sets it afterward to the argument for kinds 0, 2, 4 and 5.
     */
    constructor(first: Any?, second: Any?, continuation: Continuation<Any?>?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Only second is captured. first and owner start null, so the bodies that use them as save
     * slots or as the argument begin from an empty state.
     */
    constructor(second: Any?, continuation: Continuation<Any?>?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.second = second
    }

    /**
     * Holds the same fields as the five-value constructor but types owner as t.y_2. Kinds 6 and 7
     * read that owner in their body.
     */
    constructor(owner: t.y_2, continuation: Continuation<Any?>?, first: Any?, second: Any?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.owner = owner
        this.first = first
        this.second = second
    }

    /**
     * Fixes kind 3. Here owner holds a captured value rather than a lambda argument.
     */
    constructor(flow: ca.l_2, collector: h, value: Any?, continuation: Continuation<Any?>?) : super(2, continuation) {
        kind = 3
        first = flow
        second = collector
        owner = value
    }

    /**
     * Builds the instance for one run. For kinds 0, 2, 4, 5, 9, 10 and 14 the argument value
     * becomes owner of the copy. For the other kinds value is ignored and the captured fields are
     * copied unchanged. For example, a kind-0 template invoked with START yields a copy whose
     * owner is START and whose label is 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind) {
            0 -> SuspendTaskLambda(first, second, continuation, 0).also { it.owner = value }
            1 -> SuspendTaskLambda(owner, first, second, continuation, 1)
            2 -> SuspendTaskLambda(first, second, continuation, 2).also { it.owner = value }
            // Kind 3 keeps its captured owner and drops the argument.
            3 -> SuspendTaskLambda(first as ca.l_2, second as h, owner, continuation)
            4 -> SuspendTaskLambda(first, second, continuation, 4).also { it.owner = value }
            5 -> SuspendTaskLambda(first, second, continuation, 5).also { it.owner = value }
            6 -> SuspendTaskLambda(owner as t.y_2, continuation, first, second, 6)
            7 -> SuspendTaskLambda(owner as t.y_2, continuation, first, second, 7)
            // Kinds 8 and 11 copy only second, because their first and owner serve only as save
            // slots during a run.
            8 -> SuspendTaskLambda(second, continuation, 8)
            9 -> SuspendTaskLambda(second, continuation, 9).also { it.owner = value }
            10 -> SuspendTaskLambda(first as t1.y_2, second as Function2<*, *, *>, continuation).also { it.owner = value }
            11 -> SuspendTaskLambda(second, continuation, 11)
            12 -> SuspendTaskLambda(owner, first, second, continuation, 12)
            13 -> SuspendTaskLambda(owner, first, second, continuation, 13)
            14 -> SuspendTaskLambda(second, continuation, 14).also { it.owner = value }
            else -> SuspendTaskLambda(owner, first, second, continuation, 15)
        }
    }

    /**
     * p2 must be a Continuation. The result is either COROUTINE_SUSPENDED or the body's final
     * value. Because each call works on a new copy, the template's label and slots are never
     * changed, so the template can be invoked any number of times.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as SuspendTaskLambda).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                // Applies a sharing command to the shared flow.
                val sharedFlow = second as m0_2
                // The command is the lambda argument that create placed in owner.
                val command = owner as SharingCommand
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        when (command) {
                            SharingCommand.START -> {
                                // START collects upstream straight into the shared flow and
                                // returns only once that collection ends.
                                val upstream = first as g_2
                                label = 1
                                if (upstream.collect(sharedFlow, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                            // STOP needs no action in this body.
                            SharingCommand.STOP -> {}
                            // Holding the shared flow's monitor makes the four positions passed to
                            // t come from one consistent reading of n(), l0, k0 and m0.
                            SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> synchronized(sharedFlow) {
                                sharedFlow.t(
                                    sharedFlow.n() + sharedFlow.l0,
                                    sharedFlow.k0,
                                    sharedFlow.n() + sharedFlow.l0,
                                    sharedFlow.n() + sharedFlow.l0 + sharedFlow.m0
                                )
                            }
                        }
                    }
                    // Label 1 means the START collection has finished, and any failure from it is
                    // rethrown here.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            1 -> {
                // Starts collecting the upstream flow as the sharing strategy demands.
                val upstream = first as g_2
                val sharedFlow = second as m0_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val started = owner as u0_2
                        // The q0_2.a strategy collects upstream at once and ends when that
                        // collection ends, at label 1.
                        if (started === q0_2.a) {
                            label = 1
                            if (upstream.collect(sharedFlow, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            return Unit
                        }
                        // Any strategy other than q0_2.a and q0_2.b gets a command flow built from
                        // the strategy and the subscription count. Each command that passes the
                        // n0_2 and l_2 stages reaches a kind-0 handler.
                        if (started !== q0_2.b) {
                            val subscriptionCount = sharedFlow.g()
                            val commands = s0_2(started, null)
                            w_2.a
                            val context = EmptyCoroutineContext
                            val overflow = BufferOverflow.SUSPEND
                            val commandFlow = ca.l_2(commands, subscriptionCount, context, -2, overflow)
                            val distinctCommands = n0_2.g(n0_2.g(l_2(commandFlow, t0_2(2, null, 0))))
                            // The handler is built with owner null. Each command it receives
                            // becomes the owner of a new copy through create, so the kind-0 branch
                            // above applies it.
                            val commandHandler = SuspendTaskLambda(upstream, sharedFlow, null, 0)
                            label = 4
                            val latest = v_2(commandHandler, null)
                            val collected = n0_2.e(ca.l_2(latest, distinctCommands, context, -2, overflow), 0)
                                .collect(ca.q_2.X, this)
                            if (collected === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            return Unit
                        }
                        // The q0_2.b strategy first waits on the subscription count with the b0_2
                        // predicate at label 2. It then falls through to the plain collection
                        // below at label 3.
                        val subscriptionCount = sharedFlow.g()
                        val firstSubscriber = b0_2(2, null, 0)
                        label = 2
                        if (n0_2.i(subscriptionCount, firstSubscriber, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    // Labels 1, 3 and 4 each resume after the last suspending step of their path,
                    // so this branch only rethrows a failure or ends.
                    1, 3, 4 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    // Resuming after the wait on the subscription count continues to the
                    // collection below.
                    2 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // This point is reached only on the q0_2.b path, either directly when the wait did
                // not suspend or through the label-2 resume.
                label = 3
                if (upstream.collect(sharedFlow, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
            2 -> {
                // Produces the channel flow into a channel and emits all of it to the collector.
                val scope = owner as y9.y_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = first as h
                        val channelFlow = second as ca.f_2
                        val context = channelFlow.X
                        val capacity = channelFlow.Y
                        val bufferCapacity = if (capacity == -3) -2 else capacity
                        val overflow = channelFlow.Z
                        // ATOMIC start means the producer's block begins running even if its job
                        // is cancelled before it starts.
                        val start = CoroutineStart.ATOMIC
                        val block = ca.e(channelFlow, null, 0)
                        val channel = g5.a_2.a(bufferCapacity, overflow, null, 4)
                        // The producer runs in the scope's context combined with the flow's own
                        // context, so the flow's context elements take effect inside the producer.
                        val producerContext = y9.q_2.b(scope, context)
                        val producer = aa.y_2(producerContext, channel)
                        producer.b0(start, producer, block)
                        label = 1
                        if (n0_2.h(collector, producer, true, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            3 -> {
                // Runs the transform of the flow on the collector and the value.
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // f0 is treated as a three-argument function that takes the collector, the
                        // value and this continuation. A suspension inside it resumes here at
                        // label 1.
                        val transform = (first as ca.l_2).f0
                        val collector = second as h
                        val value = owner
                        label = 1
                        if ((transform as Function3<Any?, Any?, Any?, Any?>).invoke(collector, value, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            4 -> {
                // Registers a listener for the activity and removes it when the channel closes.
                val tracker = first as l5.b_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val producer = owner as aa.y_2
                        // The listener wraps the producer, so events from the activity go into the
                        // producer's channel.
                        val listener = a8.m_2(2, producer)
                        (tracker.Y as m5.a_2).b(second as Activity, androidx.media3.exoplayer.video.c_2(1), listener)
                        val unregister = l5.i_2(tracker, listener)
                        label = 1
                        // The call hands aa.x_2.a the producer and the unregister action, and its
                        // resume at label 1 ends the body.
                        if (aa.x_2.a(producer, unregister, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            5 -> {
                // Handles a new set of cameras; the first set triggers a fresh query.
                val isFirstSet = second as Ref.BooleanRef
                val source = first as o.h0_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val cameras = owner as List<*>
                        Log.d("PipePresenceSrc", "Flow emitted new camera set: " + cameras.joinToString())
                        // When the AtomicBoolean is false, the set is only logged and dropped. The
                        // label stays 0 and the run ends with Unit.
                        if (!(source.h as AtomicBoolean).get()) {
                            Log.d("PipePresenceSrc", "Ignoring camera update because monitoring is stopped.")
                        } else if (!isFirstSet.element) {
                            // After the first set, later sets go straight to d without waiting.
                            source.d(cameras, null)
                        } else {
                            Log.i("PipePresenceSrc", "Handling first camera set, triggering fresh query.")
                            val query = source.a()
                            label = 1
                            // The flag is cleared only after the query succeeds, whether or not it
                            // suspended. If the query throws, the flag stays true and the next set
                            // triggers another query.
                            if (w6.h0_2.a(query, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            isFirstSet.element = false
                        }
                    }
                    1 -> {
                        result.getOrThrow()
                        isFirstSet.element = false
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            6 -> {
                return when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The deferred from f is awaited directly. Its result, or
                        // COROUTINE_SUSPENDED, becomes the return value of invokeSuspend.
                        val deferred = t.y_2.m(owner as t.y_2).f(first as List<*>, second as g1_2)
                        label = 1
                        (deferred as y9.n_2).y(this)
                    }
                    // After a suspension, the awaited value is returned as the lambda's result.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            7 -> {
                return when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Works like kind 6 but calls g with the t.a_2 value and the map.
                        val deferred = t.y_2.m(owner as t.y_2).g(first as t.a_2, second as Map<*, *>)
                        label = 1
                        (deferred as y9.n_2).y(this)
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            8 -> {
                // Drains the pending queue while holding the lock.
                val queueOwner: t.w0_2
                val lock: ha.b_2
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        queueOwner = second as t.w0_2
                        // The lock and the queue owner are saved in owner and first before waiting
                        // on the lock, so the label-1 resume can restore them.
                        lock = queueOwner.c
                        owner = lock
                        first = queueOwner
                        label = 1
                        if (lock.c(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        queueOwner = first as t.w0_2
                        lock = owner as ha.b_2
                        result.getOrThrow()
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Polled items are discarded. The finally block releases the lock through e(null)
                // even if polling throws.
                try {
                    while (!queueOwner.e.isEmpty()) {
                        queueOwner.e.poll()
                    }
                } finally {
                    lock.e(null)
                }
                return Unit
            }
            9 -> {
                // Emits the current data, then the data of later updates.
                val dataStore = second as t1.y_2
                val collector: h
                val current: t1.r0
                // Label 2 means the first emit suspended. The saved state and collector are
                // restored, and the body goes on to the update flow.
                if (label == 2) {
                    current = first as t1.c_2
                    collector = owner as h
                    result.getOrThrow()
                } else {
                    val loaded: Any?
                    when (label) {
                        0 -> {
                            result.getOrThrow()
                            collector = owner as h
                            label = 1
                            // The initial state comes from running a t1.m_2 block in the context
                            // returned by dataStore.Y.d(). Its result arrives here or, after a
                            // suspension, at label 1.
                            loaded = y9.c0_2.o(dataStore.Y.d(), t1.m_2(dataStore, null, 2), this)
                            if (loaded === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                        1 -> {
                            collector = owner as h
                            loaded = result.getOrThrow()
                        }
                        // Label 3 resumes after the update collection, so the run ends.
                        3 -> {
                            result.getOrThrow()
                            return Unit
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // c_2 carries data to emit. k0_2 rethrows its stored error, h0_2 ends the run
                    // without emitting, and s0_2 and j0_2 throw IllegalStateException.
                    val state = loaded as t1.r0
                    if (state !is t1.c_2) {
                        if (state is t1.s0_2) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        if (state is t1.k0_2) {
                            throw state.b
                        }
                        if (state is t1.h0_2) {
                            return Unit
                        }
                        if (state is t1.j0_2) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        throw NoWhenBranchMatchedException()
                    }
                    // The collector and state are saved before emitting, so the label-2 resume can
                    // continue with the same current state.
                    owner = collector
                    first = state
                    label = 2
                    if (collector.emit(state.b, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    current = state
                }
                // The update flow is derived from dataStore.h0.Y. The state already emitted is
                // passed in through o.d0_2, and the result is mapped through t1.n_2 before being
                // collected.
                val updates = dataStore.h0.Y as x0_2
                val mapped = l_2(1, t1.m_2(dataStore, null, 0), updates)
                val filtered = l_2(4, mapped, t0_2(2, null, 1))
                val afterCurrent = l_2(filtered, o.d0_2(current, null, 5))
                val buffered = h0_2(afterCurrent, 2)
                val dataFlow = l_2(0, buffered, t1.n_2(dataStore, null))
                // Label 3 needs no locals, so the slots are cleared before what may be a long
                // collection.
                owner = null
                first = null
                label = 3
                // A z0_2 collector makes the body throw its X instead of collecting.
                if (collector is z0_2) {
                    throw collector.X
                }
                if (dataFlow.collect(collector, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
            10 -> {
                // Sends an update message to the data store actor and awaits its result.
                val dataStore = first as t1.y_2
                return when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = owner as y9.y_2
                        val ack = y9.n_2()
                        // A c_2 state is rewrapped as j0_2 of its a before it goes into the
                        // message. Any other state is passed on as it is.
                        val state = dataStore.h0.E()
                        val lastState = if (state is t1.c_2) t1.j0_2(state.a) else state
                        val message = t1.i0_2(second as Function2<*, *, *>, ack, lastState, scope.d())
                        val actor = dataStore.l0
                        // An aa.n_2 send result throws its cause, or aa.t_2 when it has none. An
                        // aa.o_2 result throws IllegalStateException.
                        val sent = actor.c.g(message)
                        if (sent is aa.n_2) {
                            val cause = sent.a
                            throw cause ?: aa.t_2("Channel was closed normally")
                        }
                        if (sent is aa.o_2) {
                            throw IllegalStateException("Check failed.")
                        }
                        // Only the sender that moves the counter from 0 launches the consumer on
                        // actor.a. For example, the first message finds 0, launches the consumer
                        // and leaves 1, and a second message sent meanwhile finds 1 and launches
                        // nothing.
                        if ((actor.d.Y as AtomicInteger).getAndIncrement() == 0) {
                            y9.c0_2.i(actor.a, null, ca.e(actor, null, 10), 3)
                        }
                        label = 1
                        // The ack deferred is what the message carries, so awaiting it returns the
                        // outcome of the update as the lambda's value.
                        ack.y(this)
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            11 -> {
                // Awaits the closure of every camera, then closes all cameras.
                val iterator: Iterator<*>
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val backend = second as x.x_2
                        // backend.g is read while holding backend.f's monitor. The iteration and
                        // the waits below run without that lock.
                        val cameras = synchronized(backend.f) {
                            backend.g
                        }
                        iterator = cameras.iterator()
                    }
                    // Label 1 resumes after one camera's wait. A false result is logged, and the
                    // loop continues with the saved iterator.
                    1 -> {
                        val camera = first as x.g0_2
                        iterator = owner as Iterator<*>
                        val closed = result.getOrThrow()
                        if (!(closed as Boolean)) {
                            Log.w("CXCP", "Failed to await closure from $camera!")
                        }
                    }
                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (iterator.hasNext()) {
                    val camera = iterator.next() as x.g0_2
                    Log.d("CXCP", "Camera2Backend#shutdownAsync: Awaiting closure from $camera")
                    // The iterator and the camera are saved before c(this) suspends, so the loop
                    // can resume at the next camera.
                    owner = iterator
                    first = camera
                    label = 1
                    val closed = camera.c(this)
                    if (closed === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    if (!(closed as Boolean)) {
                        Log.w("CXCP", "Failed to await closure from $camera!")
                    }
                }
                Log.d("CXCP", "Camera2Backend#shutdownAsync: Closing all cameras (if any)")
                val manager = (second as x.x_2).d
                // The manager's pending deferred is completed with Unit before the close-all
                // request is sent.
                val pending: q1_2 = manager.a.a.j0 as y9.n_2
                pending.M(Unit)
                val request = c3_2()
                val done = request.a
                // When the send returns aa.o_2, the request is logged and its completion is
                // finished at once, so the wait below does not hang on a request that was never
                // queued.
                if ((manager.e.f0 as aa.i_2).g(request) is aa.o_2) {
                    Log.e("CXCP", "Camera close all request failed!")
                    done.M(Unit)
                }
                // The slots are cleared because label 2 resumes only to end the run.
                owner = null
                first = null
                label = 2
                if (done.y(this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
            12 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The f0 flow of owner is collected into a u_2 collector built from the
                        // string in first and from second. Label 1 only rethrows or ends.
                        val flow: ca.f_2 = (owner as a6.i_2).f0 as c_2
                        val collector = u_2(3, first as String, second as x.a0_2)
                        label = 1
                        if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            13 -> {
                // Opens the camera; a failure is logged and reported to the callback.
                val callback = second as x.h
                val cameraId = first as String
                // An error is taken either from a synchronous throw of w or from a failure
                // delivered at resume. Success at either point returns null.
                val error: Exception = when (label) {
                    0 -> {
                        result.getOrThrow()
                        try {
                            val opener = (owner as t7.e).Y as t0.m_2
                            label = 1
                            if (opener.w(cameraId, callback) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            return null
                        } catch (e: Exception) {
                            e
                        }
                    }
                    1 -> {
                        try {
                            result.getOrThrow()
                            return null
                        } catch (e: Exception) {
                            e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The camera id is formatted by w.o_2.b for the log.
                Log.w("CXCP", "Failed to open " + w.o_2.b(cameraId), error)
                // The error is mapped to a code by xd.a. A nonzero code is sent to the callback
                // inside an x.g_2 built from CAMERA2_EXCEPTION, the code wrapped by w.i_2, and the
                // error. A code of 0 is only logged.
                val errorCode = xd.a(error)
                if (errorCode != 0) {
                    callback.b(null, x.g_2(e2_2.CAMERA2_EXCEPTION, w.i_2(errorCode), error, 2))
                }
                xd.a(error)
                return null
            }
            14 -> {
                // Processes queued items one at a time while the scope is active.
                val queue = second as a6.g_2
                val pending = queue.g0 as ArrayDeque<Any?>
                var failure: Throwable? = null
                // Every exit from this block falls through to the cleanup below: cancellation, a
                // recorded failure, a refused job or the scope going inactive.
                run processing@{
                    val scope: y9.y_2
                    val current: Ref.ObjectRef<Any?>
                    when (label) {
                        0 -> {
                            result.getOrThrow()
                            scope = owner as y9.y_2
                            current = Ref.ObjectRef()
                        }
                        // Label 1 resumes after a select. Cancellation exits quietly, and any
                        // other Throwable is logged and recorded as the failure.
                        1 -> {
                            current = first as Ref.ObjectRef<Any?>
                            scope = owner as y9.y_2
                            try {
                                result.getOrThrow()
                            } catch (e: CancellationException) {
                                Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                                return@processing
                            } catch (e: Throwable) {
                                Log.e("CXCP", "Encountered exception during processing", e)
                                failure = e
                                return@processing
                            }
                            // After a select, when nothing is running and items wait, a job is
                            // launched for the head item. The item is removed only once its job is
                            // not cancelled, so a refused item stays at the front of the deque.
                            if (!pending.isEmpty() && current.element == null) {
                                val next = pending.first()
                                val job: q1_2 = y9.c0_2.c(scope, null, null, ca.e(queue, next, null), 3)
                                if (job.isCancelled) {
                                    Log.i("CXCP", "Unable to process $next due to Job cancellation")
                                    return@processing
                                }
                                pending.removeFirst()
                                current.element = job
                            }
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // The loop repeats while z_2.d reports the scope as active. Each pass selects
                    // between the queue channel and, if a job is running, that job.
                    while (y9.z_2.d(scope)) {
                        val selected: Any?
                        try {
                            // The select always listens on the queue's o() channel through an
                            // o.d0_2 handler. It also listens on the running job's l() through an
                            // o.j0_2 handler that gets the current-job holder.
                            val select = ga.c_2(context)
                            select.f((queue.f0 as aa.i_2).o(), o.d0_2(queue, null, 10))
                            val active = current.element as y9.f0_2?
                            if (active != null) {
                                select.f(active.l(), o.j0_2(current, null, 4))
                            }
                            // The scope and the job holder are saved before the select suspends,
                            // so label 1 can restore them.
                            owner = scope
                            first = current
                            label = 1
                            selected = if (ga.c_2.g0.get(select) is ga.a_2) select.c(this) else select.d(this)
                        } catch (e: CancellationException) {
                            Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                            return@processing
                        } catch (e: Throwable) {
                            Log.e("CXCP", "Encountered exception during processing", e)
                            failure = e
                            return@processing
                        }
                        if (selected === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        // The same launch step runs when the select finished without suspending.
                        if (!pending.isEmpty() && current.element == null) {
                            val next = pending.first()
                            val job: q1_2 = y9.c0_2.c(scope, null, null, ca.e(queue, next, null), 3)
                            if (job.isCancelled) {
                                Log.i("CXCP", "Unable to process $next due to Job cancellation")
                                return@processing
                            }
                            pending.removeFirst()
                            current.element = job
                        }
                    }
                }
                // c runs on every exit with the recorded failure, which may be null, before that
                // failure is rethrown.
                val error = failure
                a6.g_2.c(queue, error)
                if (error != null) {
                    throw error
                }
                return null
            }
            else -> {
                // Builds the intent on the handler's dispatcher and reports the outcome to the callback.
                val callback = first as o.w_2
                val handler = owner as i.o0_2
                // Label 0 starts a fresh run, and label 1 resumes after the intent was built.
                when (label) {
                    0 -> result.getOrThrow()
                    1 -> {}
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // The intent is built only at label 0, by running an o.d0_2 block over the
                    // handler and the map on the handler's dispatcher.
                    val intent = if (label == 0) {
                        val dispatcher = handler.e_2 as y9.s_2
                        val block = o.d0_2(handler, second as Map<*, *>, null, 11)
                        label = 1
                        val built = y9.c0_2.o(dispatcher, block, this)
                        if (built === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        built
                    } else {
                        // At label 1 the built intent comes from the result. A failure there goes
                        // to the catch blocks below.
                        result.getOrThrow()
                    }
                    // The intent is passed to i.o0_2.a, and only then is success reported to the
                    // callback.
                    i.o0_2.a(handler, intent as Intent)
                    callback.invoke(Result.success(Unit))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    callback.invoke(Result.failure<Unit>(e))
                }
                return Unit
            }
        }
    }
}
