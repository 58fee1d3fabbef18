/*
 * Keeps one TextToSpeech engine and reports on it in two ways. status follows the engine from
 * start-up to ready or unavailable. onUtteranceFinished fires only for the most recent cue: each
 * speak flushes the queue and tags its cue with a fresh id, and the progress listener compares
 * every callback against that id. Finishes of flushed or stopped cues are therefore ignored, and
 * shutdown ends the engine for good.
 */
package app.zonal.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Speaks coaching cues through the platform TextToSpeech engine. */
class Speaker(context: Context) {
    private val _status = MutableStateFlow(SpeakerStatus.Starting)
    /** Starting until the engine reports its init result; Unavailable after [shutdown]. */
    val status: StateFlow<SpeakerStatus> = _status.asStateFlow()

    /** Called when the latest utterance is done or fails; not when it is stopped. */
    @Volatile var onUtteranceFinished: (() -> Unit)? = null

    @Volatile private var latestUtteranceId: String? = null
    private var utteranceCount = 0

    private val engine = TextToSpeech(context.applicationContext) { result ->
        // A shutdown before the engine answered keeps Unavailable.
        _status.compareAndSet(
            SpeakerStatus.Starting,
            if (result == TextToSpeech.SUCCESS) SpeakerStatus.Ready else SpeakerStatus.Unavailable,
        )
    }

    init {
        engine.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit

                override fun onDone(utteranceId: String?) = finished(utteranceId)

                // The one-argument onError is abstract, so both overloads are routed to finished.
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finished(utteranceId)

                override fun onError(utteranceId: String?, errorCode: Int) = finished(utteranceId)
            },
        )
    }

    private fun finished(utteranceId: String?) {
        if (utteranceId != null && utteranceId == latestUtteranceId) onUtteranceFinished?.invoke()
    }

    /** Speaks [text] at once, flushing anything still queued; false when the engine refuses. */
    fun speak(text: String): Boolean {
        // Ids run cue-1, cue-2 and so on, so a late callback from an earlier cue never matches the
        // newest one.
        val utteranceId = "cue-${++utteranceCount}"
        latestUtteranceId = utteranceId
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS
    }

    fun stopSpeaking() {
        // A stopped utterance reports no finish.
        latestUtteranceId = null
        engine.stop()
    }

    fun shutdown() {
        latestUtteranceId = null
        engine.shutdown()
        _status.value = SpeakerStatus.Unavailable
    }
}
