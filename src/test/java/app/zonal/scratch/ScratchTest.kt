package app.zonal.scratch

import android.app.Application
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScratchTest {
    @Test fun clocks() {
        val n0 = System.nanoTime(); val e0 = SystemClock.elapsedRealtime(); val w0 = System.currentTimeMillis()
        Thread.sleep(300)
        println("SCRATCH after sleep: nano=${(System.nanoTime()-n0)/1_000_000} elapsed=${SystemClock.elapsedRealtime()-e0} wall=${System.currentTimeMillis()-w0}")
        val t = Thread.currentThread()
        runBlocking { withContext(Dispatchers.Default) { val s=java.lang.System.nanoTime(); delay(500); println("SCRATCH delay done nano=${(System.nanoTime()-s)/1_000_000} elapsed=${SystemClock.elapsedRealtime()-e0}") } }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        println("SCRATCH after advance: nano=${(System.nanoTime()-n0)/1_000_000} elapsed=${SystemClock.elapsedRealtime()-e0} wall=${System.currentTimeMillis()-w0}")
    }
}
