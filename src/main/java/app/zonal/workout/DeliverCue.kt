package app.zonal.workout

import app.zonal.coaching.Cue
import app.zonal.voice.Speaker

internal suspend fun WorkoutService.deliverCue(generation: Int, current: Speaker, cue: Cue) {
    if (!stillCurrent(generation)) return
    // A closed speech channel or a replaced speaker makes this cue stale, so the generation ends
    // unspoken.
    if (!speechOpen || speaker !== current) {
        endSpeech(generation)
        return
    }
    // Interrupting cues cut off whatever is still being spoken.
    if (cue.interrupt) current.stopSpeaking()
    val queued = current.speak(cue.text)
    // Only wait for this utterance if no newer speech generation has started meanwhile.
    if (queued) synchronized(speechLock) { if (generation == speechGeneration) awaitingGeneration = generation } else endSpeech(generation)
}
