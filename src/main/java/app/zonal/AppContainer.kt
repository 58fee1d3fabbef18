/*
 * Builds one shared set of app components (clock, simulated and Bluetooth heart-rate sources,
 * scanner, settings, speaker, Room database, repositories and the active workout) and hands them
 * to screen ViewModels through factory methods. A background collector copies the stored demo-mode
 * setting into a state flow, so heartRateSource can choose a source without suspending.
 * recordFirstRun works on ioScope: it stores the first run, seeds example plans when needed, then
 * sets examplePlansReady, which is passed to PlansViewModel.
 */
package app.zonal

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import app.zonal.access.FeatureAccess
import app.zonal.core.AndroidClock
import app.zonal.core.Clock
import app.zonal.data.PlanRepository
import app.zonal.data.WorkoutRepository
import app.zonal.data.db.ZonalDatabase
import app.zonal.data.settings.SettingsRepository
import app.zonal.feature.history.HistoryViewModel
import app.zonal.feature.home.HomeViewModel
import app.zonal.feature.plans.PlanEditorViewModel
import app.zonal.feature.plans.PlansViewModel
import app.zonal.feature.settings.SettingsViewModel
import app.zonal.feature.strap.StrapViewModel
import app.zonal.feature.summary.SummaryViewModel
import app.zonal.feature.zones.ZonesViewModel
import app.zonal.hr.HeartRateSource
import app.zonal.hr.ble.BleHeartRateSource
import app.zonal.hr.ble.BleScanner
import app.zonal.hr.simulated.SimulatedHeartRateSource
import app.zonal.plan.examplePlans
import app.zonal.voice.Speaker
import app.zonal.workout.ActiveWorkout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manual dependency container owning the app's long-lived components and
 * building the ViewModel factories.
 */
class AppContainer(context: Context) {
    /**
     * One clock instance is shared by both heart-rate sources, the first-run record and several
     * ViewModels.
     */
    val clock: Clock = AndroidClock()

    /** Simulated readings, used while demo mode is on. */
    val simulatedHeartRateSource: SimulatedHeartRateSource = SimulatedHeartRateSource(clock)

    /** Reading from a real Bluetooth heart-rate strap. */
    val bleHeartRateSource: BleHeartRateSource = BleHeartRateSource(context.applicationContext, clock)

    /**
     * Mirrors the stored demo-mode setting; kept current by the collector
     * launched in `init`.
     */
    private val demoModeEnabled = MutableStateFlow(false)

    val bleScanner: BleScanner = BleScanner(context.applicationContext)

    val settingsRepository: SettingsRepository = SettingsRepository(context.applicationContext)

    val speaker: Speaker = Speaker(context.applicationContext)

    val featureAccess: FeatureAccess = FeatureAccess()

    /** Process-wide scope for background work, not tied to any screen. */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The name is the database file, so changing it would open a different, empty database.
     */
    val database: ZonalDatabase = Room.databaseBuilder(
        context.applicationContext,
        ZonalDatabase::class.java,
        "zonal.db",
    ).build()

    val workoutRepository: WorkoutRepository = WorkoutRepository(database)

    val planRepository: PlanRepository = PlanRepository(database)

    /**
     * Its recording flow is read by the HomeViewModel and SettingsViewModel factories below.
     */
    val activeWorkout = ActiveWorkout(context.applicationContext)

    private val _examplePlansReady = MutableStateFlow(false)
    /** Becomes true once the work in [recordFirstRun] has finished, whether or not it succeeded. */
    val examplePlansReady: StateFlow<Boolean> = _examplePlansReady.asStateFlow()

    /**
     * Init blocks and property initializers run in source order, so ioScope and settingsRepository
     * already exist here.
     */
    init {
        // Keep demoModeEnabled in step with the stored setting.
        ioScope.launch {
            // collect keeps running as long as ioScope is active. Until the first value arrives,
            // demoModeEnabled stays at its initial false.
            settingsRepository.demoMode.collect { demoModeEnabled.value = it }
        }
    }

    /** Picks a source by demo mode alone. */
    fun heartRateSourceFor(demoMode: Boolean): HeartRateSource =
        if (demoMode) simulatedHeartRateSource else bleHeartRateSource

    /**
     * The getter runs on every access, so a reader always gets the source for the current setting.
     * Before the stored setting is first read, this is the Bluetooth source, even if demo mode is
     * stored as on.
     */
    val heartRateSource: HeartRateSource
        get() = heartRateSourceFor(demoModeEnabled.value)

    /**
     * Records the first run and seeds the example plans; [examplePlansReady]
     * is set afterwards either way.
     */
    fun recordFirstRun(versionCode: Long) {
        // The call returns at once, and the caller does not wait for the seeding.
        ioScope.launch {
            try {
                settingsRepository.recordFirstRun(clock.wallClockMs(), versionCode)
                seedExamplePlans()
            } finally {
                // Because this is in finally, the flag becomes true even if either step throws, so
                // anything waiting on examplePlansReady is not left at false.
                _examplePlansReady.value = true
            }
        }
    }

    /**
     * There are three outcomes: seeding is not wanted, so nothing changes; plans already exist, so
     * only the mark is written; or there are no plans, so the examples are saved and then marked.
     */
    private suspend fun seedExamplePlans() {
        if (!settingsRepository.shouldSeedExamplePlans()) return
        if (planRepository.hasPlans()) {
            // Don't clobber an existing library; just record the intent to
            // skip on future launches.
            settingsRepository.markExamplePlansSeeded()
            return
        }
        // If saveAll throws, the next line is not reached and the seeded mark is not recorded.
        planRepository.saveAll(examplePlans())
        settingsRepository.markExamplePlansSeeded()
    }

    /**
     * Each call returns a new factory, but every ViewModel it builds gets the container's shared
     * instances.
     */
    fun plansViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            PlansViewModel(
                planRepository = planRepository,
                examplePlansReady = examplePlansReady,
            )
        }
    }

    /**
     * planId is captured by the initializer, so each factory builds editors only for that one
     * plan.
     */
    fun planEditorViewModelFactory(planId: String): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            PlanEditorViewModel(
                requestedId = planId,
                planRepository = planRepository,
                settingsRepository = settingsRepository,
                clock = clock,
            )
        }
    }

    fun homeViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            // isRecording and keepSourceRunning are lambdas, so their values are read each time
            // HomeViewModel calls them, not fixed when it is built.
            HomeViewModel(
                simulated = simulatedHeartRateSource,
                strap = bleHeartRateSource,
                clock = clock,
                settingsRepository = settingsRepository,
                workouts = workoutRepository,
                isRecording = { activeWorkout.recording.value },
                keepSourceRunning = { activeWorkout.keepsHeartRateSource() },
            )
        }
    }

    fun settingsViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            // Here the recording flow itself is passed, so SettingsViewModel can follow its
            // changes.
            SettingsViewModel(
                repository = settingsRepository,
                speaker = speaker,
                recording = activeWorkout.recording,
            )
        }
    }

    fun zonesViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            ZonesViewModel(settingsRepository, clock)
        }
    }

    fun historyViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            HistoryViewModel(workoutRepository, clock)
        }
    }

    fun strapViewModelFactory(): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            StrapViewModel(bleScanner, bleHeartRateSource, settingsRepository)
        }
    }

    /**
     * The sessionId is fixed per factory, so a different session needs a new factory.
     */
    fun summaryViewModelFactory(sessionId: Long): ViewModelProvider.Factory = viewModelFactory {
        initializer {
            SummaryViewModel(workoutRepository, clock, sessionId)
        }
    }
}
