package app.zonal.data.settings

/**
 * The voice prompts' user choices. [enabled] is the master switch.
 */
data class VoiceSettings(
    val enabled: Boolean = true,
    val steps: Boolean = true,
    val countdowns: Boolean = true,
    val warnings: Boolean = true,
)
