@file:JvmName("VoiceSettingsKt")

package app.zonal.data.settings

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
