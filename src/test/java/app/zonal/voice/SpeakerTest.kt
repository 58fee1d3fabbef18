/*
 * Tests Speaker against Robolectric's text-to-speech shadow. Cues must reach the engine in flush
 * queue mode, and only the latest utterance that wasn't stopped reports finishing. Status moves
 * from Starting to Ready or Unavailable by the init result, and to Unavailable on shutdown. Init
 * is driven by calling the shadow's init listener directly.
 */
package app.zonal.voice

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import app.zonal.workout.awaitSpeakerStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeakerTest {
    private val speaker = Speaker(ApplicationProvider.getApplicationContext<Application>())
    /**
     * Declared after speaker, so the last engine instance is the one Speaker just created.
     */
    private val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * Idling the main looper lets the queued completion callbacks run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aCueReachesTheEngineAndReportsItsEnd() {
        // Init is fired by hand here, and it must succeed before speaking.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        var finished = 0
        speaker.onUtteranceFinished = { finished++ }
        assertTrue(speaker.speak("Zone three"))
        assertEquals("Zone three", engine.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
        idle()
        assertEquals(1, finished)

        // Only the latest utterance reports, and a stopped one does not.
        speaker.speak("first")
        speaker.speak("second")
        idle()
        // "first" was replaced by "second", so only one more finish is counted.
        assertEquals(2, finished)
        speaker.speak("cut off")
        speaker.stopSpeaking()
        idle()
        assertEquals(2, finished)
    }

    @Test
    fun statusSettlesOnTheInitResultAndEndsUnavailable() = runTest {
        assertEquals(SpeakerStatus.Starting, speaker.status.value)
        // Started unconfined, so it is already waiting when init fires.
        val settled = async(UnconfinedTestDispatcher(testScheduler)) { awaitSpeakerStatus(speaker) }
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(SpeakerStatus.Ready, settled.await())

        speaker.shutdown()
        assertEquals(SpeakerStatus.Unavailable, speaker.status.value)
        // The shut-down engine refuses to speak.
        assertFalse(speaker.speak("late cue"))
    }

    @Test
    fun aFailedInitIsUnavailable() {
        engine.onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals(SpeakerStatus.Unavailable, speaker.status.value)
    }
}
