@file:JvmName("AnnouncerKt")

package app.zonal.coaching

/** The shared suppression bundle for auto countdown speech. */
fun countdownAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && policy.voiceCountdowns && policy.canUseVoiceCoaching && !policy.muted && !policy.paused

/** The shared suppression bundle for zone-warning speech. */
fun warningAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && policy.voiceWarnings && policy.canUseVoiceCoaching && !policy.muted && !policy.paused

/** Signal-loss speech depends only on the voice and mute settings. */
fun signalLostAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && !policy.muted
