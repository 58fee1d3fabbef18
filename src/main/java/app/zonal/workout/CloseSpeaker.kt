/*
 * Shuts the given speaker down from a suspending context.
 */
package app.zonal.workout

import app.zonal.voice.Speaker

private suspend fun closeSpeaker(speaker: Speaker) {
    speaker.shutdown()
}
