package com.brivitra.patientengagement.core.utilities.tooltips.logging

import android.os.SystemClock
import kotlinx.coroutines.launch

/**
 * Lightweight in-memory ring buffer of recent log entries.
 *
 * Captures INFO, WARN, and ERROR messages. Use [getLogSnapshot] and
 * [getEventSequence] / [getResetElapsedTime] to render the log in your own UI.
 *
 * Maintains up to [MAX_ENTRIES] most recent events.
 */
object RealtimeEventLog {
    /**
     * The ring keeps this many entries; the channel below has its own separate capacity of 256.
     */
    private const val MAX_ENTRIES = 100

    /**
     * Volatile because getEventSequence reads it without taking the lock.
     */
    @Volatile
    private var eventSequence: Long = 0
    private val entryChannel = kotlinx.coroutines.channels.Channel<LogEntry>(256)
    private val logBuffer = ArrayDeque<LogEntry>(MAX_ENTRIES)
    private val lock = Any()
    @Volatile
    private var resetElapsedTime: Long = SystemClock.elapsedRealtime()
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default.limitedParallelism(1)
    )

    enum class Level(val tag: String) {
        INFO("I"),
        WARN("W"),
        ERROR("E")
    }

    data class LogEntry(
        val level: Level,
        val message: String,
        val wallTime: Long,
        val elapsedTime: Long,
        val threadName: String
    )

    init {
        /**
         * One consumer on a dispatcher limited to one thread at a time, so entries reach the
         * buffer in channel order.
         */
        scope.launch {
            for (entry in entryChannel) {
                synchronized(lock) {
                    logBuffer.addLast(entry)
                    // Caps the buffer at MAX_ENTRIES: the 101st entry evicts the oldest, leaving
                    // 100.
                    if (logBuffer.size > MAX_ENTRIES) {
                        logBuffer.removeFirst()
                    }
                    // Bumped under the lock, so a viewer that sees a new sequence and then takes a
                    // snapshot sees that change.
                    eventSequence++
                }
            }
        }
    }

    /**
     * Puts an entry on the channel, whose consumer adds it to the ring; a full channel drops it.
     */
    fun log(level: Level, message: String) {
        entryChannel.trySend(LogEntry(level, message, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
            Thread.currentThread().name))
    }

    /**
     * Returns the current reset elapsed time, used for relative timestamp display.
     */
    fun getResetElapsedTime(): Long = resetElapsedTime

    /**
     * Returns a snapshot of the log entries.
     * Entries are ordered from oldest to newest.
     */
    fun getLogSnapshot(): List<LogEntry> = synchronized(lock) { logBuffer.toList() }

    /**
     * Returns the current event sequence. Increments each time a new event is appended
     * and each time the log is cleared; it is never reset, so log viewers can
     * track changes.
     */
    fun getEventSequence(): Long = eventSequence

    /**
     * Clears all log entries and resets the elapsed time baseline.
     * The event sequence is advanced, not reset.
     */
    fun clear() {
        synchronized(lock) {
            logBuffer.clear()
            // Advanced rather than reset, so viewers notice a clear.
            eventSequence++
        }
        resetElapsedTime = SystemClock.elapsedRealtime()
    }

}
