package app.zonal.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.core.Clock
import app.zonal.core.currentYear
import app.zonal.data.WorkoutRepository
import app.zonal.data.settings.RememberedStrap
import app.zonal.data.settings.SettingsRepository
import app.zonal.data.settings.resolveZones
import app.zonal.hr.HeartRateSource
import app.zonal.hr.HrConnectionState
import app.zonal.hr.SignalRules
import app.zonal.hr.ble.BleHeartRateSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// Interval between freshness checks while the Home screen is shown.
private const val FRESHNESS_CHECK_MS = 500L

// How long a reading stays visible after it arrives.
private const val READING_STAYS_VISIBLE_MS = 2_000L

/**
 * State for the Home screen: the strap connection, a live heart-rate reading
 * from the strap or the simulated source, and the offer to save or discard an
 * unfinished workout.
 */
class HomeViewModel(
    private val simulated: HeartRateSource,
    private val strap: BleHeartRateSource,
    private val clock: Clock,
    private val settingsRepository: SettingsRepository,
    private val workouts: WorkoutRepository,
    /** True while a workout is recording; no unfinished-workout offer is made then. */
    private val isRecording: () -> Boolean = { false },
    /** When true, `onHidden` leaves the current source running and remembered. */
    private val keepSourceRunning: () -> Boolean = { false },
) : ViewModel() {
    val strapConnection: StateFlow<HrConnectionState> = strap.connectionState
    val strapName: StateFlow<String?> = strap.deviceName
    val batteryPercent: StateFlow<Int?> = strap.batteryPercent

    /** The strap the user chose before. */
    val rememberedStrap: StateFlow<RememberedStrap?> =
        settingsRepository.rememberedStrap.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Demo mode; null until the setting has been read. */
    val demoMode: StateFlow<Boolean?> =
        settingsRepository.demoMode
            .map<Boolean, Boolean?> { it }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Whether the settings have been read, and the maximum heart rate when the
     *  zones resolve. */
    val zonesStatus: StateFlow<HomeZonesStatus> =
        settingsRepository.settings
            .map { settings ->
                HomeZonesStatus(true, resolveZones(settings, clock.currentYear())?.maxHr)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeZonesStatus())

    /** Latest valid heart rate; cleared when readings are invalid or go stale. */
    private val _bpm = MutableStateFlow<Int?>(null)
    val bpm: StateFlow<Int?> = _bpm.asStateFlow()

    private val _unfinished = MutableStateFlow<UnfinishedWorkout?>(null)
    val unfinished: StateFlow<UnfinishedWorkout?> = _unfinished.asStateFlow()

    /** Set while a save or discard is being written. */
    private val _recoveryBusy = MutableStateFlow(false)
    val recoveryBusy: StateFlow<Boolean> = _recoveryBusy.asStateFlow()

    fun nowWallMs(): Long = clock.wallClockMs()

    /** Bumped by each look and each save/discard, so only the latest look may
     *  publish its result. */
    private var lookGeneration = 0

    /** Looks for a workout left in progress and offers it. */
    fun lookForUnfinished() {
        // No look runs while a save or discard is being written.
        if (_recoveryBusy.value) return
        val generation = ++lookGeneration
        viewModelScope.launch {
            val offer =
                if (isRecording()) {
                    null
                } else {
                    val row = withContext(Dispatchers.IO) { workouts.findInProgress() }
                    row?.let {
                        UnfinishedWorkout(
                            it.id,
                            it.startWallMs,
                            it.timeZoneId,
                        )
                    }
                }
            // A save or discard, or a newer look, can have started while we were
            // looking; then this result is out of date.
            if (generation == lookGeneration && !_recoveryBusy.value) _unfinished.value = offer
        }
    }

    fun saveUnfinished(onSaved: (Long) -> Unit) {
        // The offer is captured now, so the session written is the one shown, even if the state
        // changes later.
        val offer = _unfinished.value ?: return
        if (_recoveryBusy.value) return
        _recoveryBusy.value = true
        // This makes any look still in flight drop its result, so it cannot offer the same workout
        // again while it is being saved.
        lookGeneration++
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) { workouts.saveUnfinished(offer.sessionId) }
            // The offer is cleared even when the save reports false; onSaved runs only on success.
            _unfinished.value = null
            _recoveryBusy.value = false
            if (saved) onSaved(offer.sessionId)
        }
    }

    fun discardUnfinished() {
        val offer = _unfinished.value ?: return
        if (_recoveryBusy.value) return
        _recoveryBusy.value = true
        // This makes any look still in flight drop its result, so it cannot re-offer the workout
        // being discarded.
        lookGeneration++
        viewModelScope.launch {
            withContext(Dispatchers.IO) { workouts.discardUnfinished(offer.sessionId) }
            _unfinished.value = null
            // Busy must be cleared before the next look, because lookForUnfinished returns early
            // while busy.
            _recoveryBusy.value = false
            // Offer the next unfinished workout, if there is one.
            lookForUnfinished()
        }
    }

    private var lastValidAtMs: Long? = null
    private var running: Job? = null
    private var readingsJob: Job? = null

    /** The source last started for Home, so a demo-mode flip can be told apart
     *  from a source that is already running. */
    private var readingFrom: HeartRateSource? = null

    fun onVisible() {
        lookForUnfinished()
        // A repeated onVisible still looks for an unfinished workout, but never starts a second
        // reading loop.
        if (running?.isActive == true) return
        running =
            viewModelScope.launch {
                // Follow demo mode as it changes, switching the source on each flip.
                val switcher =
                    launch {
                        settingsRepository.demoMode.collect { demo ->
                            val source: HeartRateSource = if (demo) simulated else strap
                            // Wait for the previous collector to finish before switching.
                            readingsJob?.cancelAndJoin()
                            readingsJob = null
                            // If demo mode re-emits the same value, or Home comes back with the
                            // source kept running, the source is neither restarted nor reset; only
                            // its collector is replaced.
                            if (source !== readingFrom) {
                                // Stop the simulated source when switching away from it.
                                if (readingFrom === simulated) simulated.stop()
                                readingFrom = source
                                if (source === simulated) simulated.start() else strap.start()
                                // The reset means the stale check keeps bpm cleared until the new
                                // source sends its first valid reading.
                                lastValidAtMs = null
                                _bpm.value = null
                            } else if (source === simulated) {
                                // A finished workout stops the simulated source it shared with
                                // Home; starting it again is harmless while it still runs.
                                simulated.start()
                            }
                            readingsJob =
                                launch {
                                    source.readings.collect { reading ->
                                        // State is updated on the main thread.
                                        withContext(Dispatchers.Main.immediate) {
                                            if (SignalRules.isValid(reading)) {
                                                lastValidAtMs = reading.elapsedRealtimeMs
                                                _bpm.value = reading.bpm
                                            } else {
                                                _bpm.value = null
                                            }
                                        }
                                    }
                                }
                        }
                    }
                try {
                    // Clear the reading once no valid one has arrived for two seconds.
                    while (true) {
                        delay(FRESHNESS_CHECK_MS)
                        val last = lastValidAtMs
                        // Checked every 500 ms, so the reading clears 2 to 2.5 seconds after the
                        // last valid one. For example, a valid reading at 10,000 ms is cleared at
                        // the first check at or after 12,000 ms. A null time clears it at once.
                        if (last == null || clock.elapsedRealtimeMs() - last >= READING_STAYS_VISIBLE_MS) _bpm.value = null
                    }
                } finally {
                    switcher.cancel()
                }
            }
    }

    fun onHidden() {
        running?.cancel()
        running = null
        // The readings job is a child of running and is cancelled with it.
        readingsJob = null
        lastValidAtMs = null
        _bpm.value = null
        // The source and readingFrom stay as they are, so the next onVisible sees the same source
        // and does not start it again.
        if (keepSourceRunning()) {
            return
        }
        simulated.stop()
        // Clearing this makes the next onVisible start the source afresh.
        readingFrom = null
    }
}
