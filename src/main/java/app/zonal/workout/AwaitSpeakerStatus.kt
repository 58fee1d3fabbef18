/*
 * Suspends until the speaker's status leaves Starting, returning the first other status emitted.
 */
package app.zonal.workout

import app.zonal.voice.Speaker
import app.zonal.voice.SpeakerStatus

import kotlinx.coroutines.flow.first

internal suspend fun awaitSpeakerStatus(speaker: Speaker): SpeakerStatus =
    speaker.status.first { it != SpeakerStatus.Starting }
