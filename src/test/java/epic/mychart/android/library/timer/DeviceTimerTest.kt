/*
 * Drives DeviceTimer's static state against Robolectric's fake clock, where advancing
 * ShadowSystemClock replaces real waiting. The calls run in the order setTimeout, prepare, start,
 * reset, stop.
 */
package epic.mychart.android.library.timer

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceTimerTest {
    /** The idle time-out counts from the last activity; with no session the device counts as timed out. */
    @Test
    fun idleTimeoutCountsFromLastActivity() {
        // A limit of 60 seconds.
        DeviceTimer.setTimeout(60_000)
        DeviceTimer.prepare()
        // After prepare and before start, the timer already reports timed out.
        assertTrue(DeviceTimer.isTimedOut())
        DeviceTimer.start()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        assertFalse(DeviceTimer.isTimedOut())
        // Resetting at 50 s moves the deadline from 60 s to 110 s.
        DeviceTimer.reset()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        assertFalse(DeviceTimer.isTimedOut())
        // 111 s in total is 61 s since the reset, past the 60 s limit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        assertTrue(DeviceTimer.isTimedOut())
        DeviceTimer.stop()
    }
}
