/*
 * Exposes saved settings to the UI as StateFlows and sends each change to the repository in a
 * coroutine, so setters return at once and the UI sees new values only when the repository's flows
 * emit them. Speaker status passes straight through from the speaker.
 */
package app.zonal.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.data.settings.PaceUnit
import app.zonal.data.settings.SettingsRepository
import app.zonal.data.settings.VoiceSettings
import app.zonal.voice.Speaker
import app.zonal.voice.SpeakerStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Settings state: the demo-mode flag, the pace-unit preference and the
 * voice-coach settings, read from and written to [repository]. Demo mode
 * can't be changed while [recording] is true.
 *
 * [testVoice] speaks a phrase through [speaker].
 */
class SettingsViewModel(
    private val repository: SettingsRepository,
    private val speaker: Speaker,
    val recording: StateFlow<Boolean>,
) : ViewModel() {

    /**
     * Upstream is collected only while the UI subscribes, and kept for 5 seconds after the last
     * subscriber leaves; false shows until the first value arrives.
     */
    val demoMode: StateFlow<Boolean> =
        repository.demoMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** null until the saved value has loaded. */
    val paceUnit: StateFlow<PaceUnit?> =
        repository.paceUnit.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * VoiceSettings() shows until stored settings load.
     */
    val voiceSettings: StateFlow<VoiceSettings> = repository.voiceSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VoiceSettings())

    val speakerStatus: StateFlow<SpeakerStatus> = speaker.status

    fun setDemoMode(enabled: Boolean) {
        // Read once when called; the launched write doesn't check it again.
        if (recording.value) return
        viewModelScope.launch { repository.setDemoMode(enabled) }
    }

    fun setPaceUnit(unit: PaceUnit) {
        viewModelScope.launch { repository.setPaceUnit(unit) }
    }

    fun setVoiceEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.setVoiceEnabled(enabled) }
    }

    fun setVoiceSteps(enabled: Boolean) {
        viewModelScope.launch { repository.setVoiceSteps(enabled) }
    }

    fun setVoiceCountdowns(enabled: Boolean) {
        viewModelScope.launch { repository.setVoiceCountdowns(enabled) }
    }

    fun setVoiceWarnings(enabled: Boolean) {
        viewModelScope.launch { repository.setVoiceWarnings(enabled) }
    }

    fun testVoice(phrase: String) {
        // Called directly, without a coroutine or any check of voiceSettings.
        speaker.speak(phrase)
    }
}
