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

/** Defaults fill any missing key: a fresh or pre-voice DataStore reads as all-on. */
fun voiceSettingsFromStored(
    enabled: Boolean?,
    steps: Boolean?,
    countdowns: Boolean?,
    warnings: Boolean?,
) = VoiceSettings(
    enabled = enabled ?: true,
    steps = steps ?: true,
    countdowns = countdowns ?: true,
    warnings = warnings ?: true,
)
