package com.brivitra.patientengagement.bluetooth

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Batches values by key and hands them to [onFlush] [delayMillis] after the first enqueue
 * of a batch. [flushNow] discards the pending batch instead of delivering it.
 */
class DelayedBatcher<K : Any, V : Any>(
    private val delayMillis: Long,
    private val onFlush: suspend (Map<K, V>) -> Unit
) {
    // A dedicated single-threaded scope to serialize all access to internal state
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // These fields are only ever accessed from our single-threaded scope
    private val pending: MutableMap<K, V> = mutableMapOf()
    private var flushJob: Job? = null

    /**
     * Cancel any pending flush and clear everything.
     */
    fun flushNow(): Job {
        return scope.launch {
            flushJob?.cancel()
            flushJob = null
            pending.clear()
        }
    }

    /**
     * Enqueue a value. Starts the timer if none is running.
     * Thread-safe: marshals the work onto our single-threaded scope.
     */
    fun enqueue(key: K, value: V): Job {
        return scope.launch {
            // A repeated key overwrites its earlier value and does not restart the timer.
            pending[key] = value

            // If no timer is running, start one
            if (flushJob == null) {
                // Launched as a child of this enqueue call, so the Job that enqueue returns stays
                // active until this batch is delivered or dropped.
                flushJob = launch {
                    try {
                        delay(delayMillis)
                    } catch (e: CancellationException) {
                        // If flushNow() was called, cancel—do nothing
                        return@launch
                    }

                    // Snapshot + clear
                    val batch = LinkedHashMap(pending)
                    pending.clear()
                    // Cleared before onFlush suspends, so values enqueued meanwhile start a new
                    // batch with its own timer.
                    flushJob = null

                    if (batch.isNotEmpty()) {
                        // Any exception from onFlush is swallowed, and the batch is not retried.
                        runCatching {
                            onFlush(batch)
                        }
                    }
                }
            }
        }
    }
}
