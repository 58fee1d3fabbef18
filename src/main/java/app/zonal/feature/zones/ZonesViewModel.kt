/*
 * Backs a heart-rate zone settings screen. It merges the settings the repository emits with the
 * user's chosen input mode and estimate method into one screen state that carries a zone preview.
 * The init collector copies the stored method into the mode and estimate flows until the user
 * makes a choice. User actions change those local flows at once and queue writes through save.
 * Each queued write runs under one mutex, so writes never interleave. A method is only persisted
 * once the input it needs is present and passes validation.
 */
package app.zonal.feature.zones

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.zonal.core.Clock
import app.zonal.core.currentYear
import app.zonal.data.settings.SettingsRepository
import app.zonal.data.settings.ZoneSettings
import app.zonal.data.settings.resolveZones
import app.zonal.zones.MAX_AGE_YEARS
import app.zonal.zones.MAX_MANUAL_MAX_HR
import app.zonal.zones.MIN_AGE_YEARS
import app.zonal.zones.MIN_MANUAL_MAX_HR
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneUpdate
import app.zonal.zones.validateBirthYear
import app.zonal.zones.validateManualMaxHr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ZonesViewModel(
    private val repository: SettingsRepository,
    clock: Clock,
) : ViewModel() {
    /**
     * Read once at construction, so the birth-year bounds and every preview use the same year for
     * the life of the view model.
     */
    val currentYear: Int = clock.currentYear()

    /**
     * Stays null until the repository first emits, and the screen state is null until then.
     */
    private val settings = MutableStateFlow<ZoneSettings?>(null)
    private val mode = MutableStateFlow(ZoneInputMode.Estimate)
    private val estimateMethod = MutableStateFlow(MaxHrMethod.TANAKA)

    // Stored settings drive the selected mode until the user picks one.
    private var followStoredMode = true
    private val saveLock = Mutex()

    /**
     * The preview resolves zones with the stored method replaced by the active one, so it shows
     * unsaved choices. For example, in Manual mode with a stored Tanaka method, the preview is
     * computed as MANUAL.
     */
    val screen: StateFlow<ZonesScreenState?> = combine(settings, mode, estimateMethod) {
        storedSettings,
        selectedMode,
        selectedMethod,
        ->
        if (
            storedSettings == null
        ) {
            null
        } else {
            val activeMethod = when (selectedMode) {
                ZoneInputMode.Estimate -> selectedMethod
                ZoneInputMode.Manual -> MaxHrMethod.MANUAL
            }
            ZonesScreenState(
                settings = storedSettings,
                mode = selectedMode,
                estimateMethod = selectedMethod,
                currentYear = currentYear,
                preview = resolveZones(
                    settings = storedSettings.copy(method = activeMethod),
                    currentYear = currentYear,
                ),
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        viewModelScope.launch {
            repository.settings.collect { loaded ->
                if (followStoredMode) {
                    if (loaded.method == MaxHrMethod.MANUAL) mode.value = ZoneInputMode.Manual
                    else {
                        estimateMethod.value = loaded.method
                        mode.value = ZoneInputMode.Estimate
                    }
                }
                // Mode is set before settings, so the first non-null screen state already carries
                // the stored mode.
                settings.value = loaded
            }
        }
    }

    fun selectMode(selected: ZoneInputMode) {
        // Clearing the flag stops later repository emissions from overwriting the user's choice.
        followStoredMode = false
        mode.value = selected
        save {
            // The mode only changes locally unless the value it depends on exists and its
            // validator returns null. A non-null result means invalid.
            val current = settings.value ?: return@save
            when (selected) {
                ZoneInputMode.Estimate -> {
                    val year = current.birthYear ?: return@save
                    if (validateBirthYear(year, currentYear) != null) return@save
                    repository.setMethod(estimateMethod.value)
                }
                ZoneInputMode.Manual -> {
                    val maximum = current.knownMaxHr ?: return@save
                    if (validateManualMaxHr(maximum) != null) return@save
                    repository.setMethod(MaxHrMethod.MANUAL)
                }
            }
        }
    }

    fun selectEstimateMethod(method: MaxHrMethod) {
        // MANUAL is not an estimate method, so it can only be chosen through selectMode.
        if (method == MaxHrMethod.MANUAL) return
        followStoredMode = false
        estimateMethod.value = method
        save {
            if (mode.value != ZoneInputMode.Estimate) return@save
            val year = settings.value?.birthYear ?: return@save
            if (validateBirthYear(year, currentYear) != null) return@save
            repository.setMethod(method)
        }
    }

    fun submitBirthYear(text: String): NumberEntry {
        // The range runs from currentYear minus MAX_AGE_YEARS, the earliest allowed year, to
        // currentYear minus MIN_AGE_YEARS.
        val result = readBoundedNumber(
            text,
            currentYear - MAX_AGE_YEARS,
            currentYear - MIN_AGE_YEARS,
            4,
        )
        if (result is NumberEntry.Accepted) {
            save {
                repository.setBirthYear(result.value, currentYear)
                // The estimate method is written again here. A method choice skipped earlier for
                // lack of a valid year is persisted once one is accepted.
                if (mode.value == ZoneInputMode.Estimate) repository.setMethod(estimateMethod.value)
            }
        }
        return result
    }

    fun submitKnownMax(text: String): NumberEntry {
        val result = readBoundedNumber(
            text,
            MIN_MANUAL_MAX_HR,
            MAX_MANUAL_MAX_HR,
            3,
        )
        if (result is NumberEntry.Accepted) {
            save {
                repository.setKnownMaxHr(result.value)
                // The same pattern applies: a pending Manual choice is persisted once a known
                // maximum is accepted.
                if (mode.value == ZoneInputMode.Manual) repository.setMethod(MaxHrMethod.MANUAL)
            }
        }
        return result
    }

    fun submitBoundary(index: Int, text: String): BoundaryEntry {
        // Without a loaded preview there are no zones to check the boundary against, so the entry
        // counts as empty.
        val previewZones = screen.value?.preview?.zones ?: return BoundaryEntry.Empty
        val result = readBoundary(text, previewZones, index)
        if (result is BoundaryEntry.Accepted) {
            // Only the single boundary value is carried into the save, not the whole validated
            // zone set.
            val boundary = result.zones.boundaryAt(index)
            save {
                // Zones are read again from storage inside the save because an earlier queued save
                // may have changed them before the screen shows it; only the one accepted boundary
                // value is applied to the latest set.
                val method = if (mode.value == ZoneInputMode.Manual) MaxHrMethod.MANUAL else estimateMethod.value
                val current = resolveZones(repository.settings.first().copy(method = method), currentYear)?.zones ?: return@save
                (current.withBoundary(index, boundary) as? ZoneUpdate.Accepted)
                    ?.let { repository.setCustomBoundaries(it.zoneSet) }
            }
        }
        return result
    }

    /**
     * Clearing goes through the same lock, so it cannot interleave with a queued boundary write.
     */
    fun resetBoundaries() = save { repository.clearCustomBoundaries() }

    /**
     * Each block runs in its own coroutine while holding saveLock. A return@save ends only that
     * block and releases the lock.
     */
    private fun save(block: suspend () -> Unit) {
        viewModelScope.launch { saveLock.withLock { block() } }
    }
}
