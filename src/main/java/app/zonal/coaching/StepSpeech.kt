package app.zonal.coaching

/** Returns the trimmed text when step speech may be spoken now, otherwise null. */
fun speakable(
    text: String,
    voiceEnabled: Boolean,
    voiceSteps: Boolean,
    canUseVoiceCoaching: Boolean,
    muted: Boolean,
    paused: Boolean,
    delayMs: Long
): String? = text.trim().takeIf {
    voiceEnabled
        && voiceSteps
        && canUseVoiceCoaching
        && !muted
        && !paused
        && delayMs <= SPEAK_LATE_MS
        && it.isNotEmpty()
}
