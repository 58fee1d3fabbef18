package app.zonal.coaching

/** The voice settings that gate each kind of announcement. */
data class SpeechPolicy(
    val voiceEnabled: Boolean,
    val voiceSteps: Boolean,
    val voiceCountdowns: Boolean,
    val canUseVoiceCoaching: Boolean,
    val muted: Boolean,
    val paused: Boolean,
    val voiceWarnings: Boolean = true,
)
