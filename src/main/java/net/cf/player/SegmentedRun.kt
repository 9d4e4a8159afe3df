/*
 * Runs one segmented download to completion, cancellation or first error. run builds the chunk
 * queue, starts workers, and polls on one thread while the workers write chunks to the store.
 * cancelled, firstError and the workers counter are shared between the poll loop and the workers.
 */
package net.cf.player

import androidx.media3.exoplayer.offline.Downloader.ProgressListener
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Downloads the chunks that [store] is missing with a set of worker threads pulling from a shared
 * [ChunkQueue]. A [ConnectionController] sets how many workers run, and each worker holds a permit
 * from [budget] that it releases when it stops.
 *
 * When the run ends, [run] waits up to [WORKER_GRACE_MS] for the workers to stop before it reports
 * the first error or the final progress.
 */
internal class SegmentedRun(
    private val length: Long,
    private val store: ChunkStore,
    private val cap: Int,
    private val host: String?,
    private val budget: ConnectionBudget,
    private val executor: Executor,
    private val onThrottle: (Int) -> Unit,
    private val freshLink: () -> Boolean = { true },
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val pollMs: Long = 250,
    private val start: Int = START_CONNECTIONS
) {
  // Volatile because cancel writes it on the caller's thread while the poll loop and every worker
  // read it.
  @Volatile private var cancelled = false

  /** The caller abandoned the transfer; the workers stop and [run] throws [InterruptedException]. */
  fun cancel() {
    cancelled = true
    store.cancelWrites()
  }

  fun run(progress: ProgressListener?) {
    // Only the byte ranges the store does not already hold are queued, split into chunks sized
    // from the total length.
    val queue = ChunkQueue(CfSegments.split(CfSegments.missing(length, store.cachedRanges()), CfSegments.chunkSize(length)))
    // The starting connection count never exceeds cap: with start 3 and cap 2 the controller
    // begins at 2.
    val controller = ConnectionController(min(start, cap), cap)
    val firstError = AtomicReference<Throwable?>()
    val workers = AtomicInteger(0)
    // Bytes already cached before this run; throttleOf treats a failure as throttling only once
    // the store has grown past this.
    val baseline = store.cachedBytes()
    // Counts the worker before handing it to the executor; the worker returns its permit when done.
    fun spawn() {
      workers.incrementAndGet()
      executor.execute {
        try {
          work(queue, firstError, workers, baseline)
        } finally {
          workers.decrementAndGet()
          budget.release()
        }
      }
    }

    // The first worker takes its permit unconditionally; the rest wait for a free one.
    if (!queue.isEmpty) {
      budget.force()
      spawn()
    }

    try {
      while (true) {
        if (cancelled) throw InterruptedException("download cancelled")
        // A worker failed; stop and report its error below.
        if (firstError.get() != null) break
        report(progress, store.liveBytes())
        // Normal finish: no chunks left to hand out and every worker has returned.
        if (queue.isEmpty && workers.get() == 0) break
        val target = controller.onSample(now(), store.liveBytes())
        // Top up towards the target while there is work and a free permit; a slot missed now is
        // tried again on the next poll.
        while (workers.get() < target && !queue.isEmpty && budget.tryAcquire()) {
          spawn()
        }
        sleep(pollMs)
      }
    } finally {
      // Stop writes to the store before waiting, so a blocked writer can return and release its permit.
      store.cancelWrites()
      awaitWorkers(workers)
    }

    // After the workers stop, the final report uses the cached byte count rather than the live
    // one.
    report(progress, store.cachedBytes())
    // Any recorded error is thrown only after the final progress has been reported.
    firstError.get()?.let { throw it }
  }

  private fun work(queue: ChunkQueue, firstError: AtomicReference<Throwable?>, workers: AtomicInteger, baseline: Long) {
    while (!cancelled && firstError.get() == null) {
      // The current worker count is passed to the queue; a null chunk means there is nothing for
      // this worker, which ends it.
      val chunk = queue.next(workers.get()) ?: return
      try {
        store.write(chunk)
      } catch (e: Exception) {
        if (cancelled) return
        // The failed chunk goes back to the queue so it is not lost if the run continues.
        queue.giveBack(chunk)
        val active = workers.get()
        val throttle = throttleOf(e, active, store.cachedBytes() > baseline)
        val classified = throttle ?: e
        // Only the first failure is reported; the worker that records a throttle also signals it.
        do {
          if (firstError.compareAndSet(null, classified)) {
            if (throttle != null) onThrottle(active)
            return
          }
        } while (firstError.get() == null)
        return
      }
    }
  }

  /**
   * Non-null only when [e] looks like throttling: a 403 while [freshLink] holds, a 429 or 503, or a
   * transient reset — and only with more than one worker running and bytes fetched past the
   * baseline. The result is reported as a transient failure.
   */
  private fun throttleOf(e: Exception, workers: Int, fedFetch: Boolean): Throwable? {
    val failure = CfDownloadErrors.classify(e, host)
    val status = failure.httpStatus
    val signal = when {
      status == 403 -> freshLink()
      status == 429 || status == 503 -> true
      else -> failure.kind == FailureKind.TRANSIENT && failure.cause == "reset"
    }
    // A 429 with three workers and bytes past the baseline becomes a transient exception; the same
    // 429 with one worker returns null, so the raw exception is recorded.
    if (workers <= 1 || !fedFetch || !signal) return null
    val io = e as? IOException ?: IOException(e)
    return CfDownloadException(failure.copy(kind = FailureKind.TRANSIENT), io)
  }

  /** Waits for the workers to finish, but no longer than [WORKER_GRACE_MS]. */
  private fun awaitWorkers(workers: AtomicInteger) {
    val deadline = now() + WORKER_GRACE_MS
    // Checks every 10 ms; workers still running at the deadline are left behind and run returns
    // anyway.
    while (workers.get() > 0 && now() < deadline) sleep(10)
  }

  private fun report(progress: ProgressListener?, bytes: Long) {
    // A zero length reports 0 percent rather than dividing; length 2000 with 500 bytes reports
    // 25.0.
    progress?.onProgress(length, bytes, if (length > 0) bytes * 100f / length else 0f)
  }

  companion object {
    const val START_CONNECTIONS = 3
    private const val WORKER_GRACE_MS = 5_000L
  }
}
