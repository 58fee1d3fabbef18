package app.zonal.core

import android.os.SystemClock

/** Real clock backed by the platform. */
class AndroidClock : Clock {
    /**
     * Counts through deep sleep and ignores user changes to the clock.
     */
    override fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()
    override fun wallClockMs(): Long = System.currentTimeMillis()
}
