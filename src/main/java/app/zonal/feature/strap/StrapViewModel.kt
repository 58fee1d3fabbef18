package app.zonal.feature.strap

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.data.settings.RememberedStrap
import app.zonal.data.settings.SettingsRepository
import app.zonal.hr.HrConnectionState
import app.zonal.hr.ble.BleHeartRateSource
import app.zonal.hr.ble.BleScanner
import app.zonal.hr.ble.ScannedStrap
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** How long to look for a remembered strap before giving up. */
private const val FIND_REMEMBERED_STRAP_MS = 15_000L

/**
 * Drives the strap sheet: searching for nearby straps, connecting to one, and reconnecting
 * directly to the remembered strap. An explicit [searchAgain] always re-opens to a fresh
 * nearby scan.
 */
class StrapViewModel(
    internal val scanner: BleScanner,
    private val heartRate: BleHeartRateSource,
    private val settings: SettingsRepository,
) : ViewModel() {
    private val _state = MutableStateFlow<StrapSheetState>(StrapSheetState.Waiting)
    val state: StateFlow<StrapSheetState> = _state.asStateFlow()

    private val _canForget = MutableStateFlow(false)
    val canForget: StateFlow<Boolean> = _canForget.asStateFlow()

    /** The strap kept in settings, mirrored here. */
    internal var remembered: RememberedStrap? = null

    private var scanJob: Job? = null

    /**
     * Bumped whenever a scan starts, is cancelled, or is superseded by a connect.
     * A [scan] flow's [collect] can still deliver already-buffered snapshots after its own
     * job is cancelled, so each flow checks (and `startScan` bumps) this before touching
     * `_state`, otherwise a stale snapshot overwrites a fresh decision in this pipeline.
     */
    internal var scanGeneration = 0

    /** A remembered strap was just handed to [heartRate.connect], not chosen by hand. */
    internal var directAttempt: Boolean = false

    private var sessionJob: Job? = null

    private var connectionJob: Job? = null

    /**
     * Set when this object itself tears the link down (or forgets it) so the resulting
     * `DISCONNECTED` isn't treated as the strap dropping and overwritten with a scan.
     */
    private var suppressConnectionLoss: Boolean = false

    /**
     * True while a connect issued by this object has not yet reached CONNECTED or been resolved as
     * failed.
     */
    private var connectAttempt: Boolean = false

    /** Delayed retry of a direct reconnect whose link dropped before [findUntilMs]. */
    private var retryJob: Job? = null

    /** Deadline of the active direct reconnect; bounds its retries. */
    private var findUntilMs: Long = 0

    init {
        // Keeps the remembered strap and Forget's enabled state in sync with settings.
        viewModelScope.launch {
            settings.rememberedStrap.collect { strap ->
                remembered = strap
                _canForget.value = strap != null
            }
        }
    }

    fun open() {
        // Reopening replaces any earlier session. Stale jobs, a pending retry and attempt flags
        // must not carry over.
        sessionJob?.cancel()
        connectionJob?.cancel()
        cancelDirectRetry()
        connectAttempt = false
        directAttempt = false
        sessionJob =
            viewModelScope.launch {
                // Reads settings directly rather than relying on the init collector having run, so
                // the decision below sees the current strap.
                val strap = settings.rememberedStrap.first()
                remembered = strap
                _canForget.value = strap != null

                // Kept collecting until close(): a strap that drops on its own must surface here.
                connectionJob =
                    launch {
                        heartRate.connectionState.collect(::onConnection)
                    }

                // The OS Bluetooth toggle, watched for the whole open session, not just at
                // open time: the strap manager must follow the radio live.
                launch {
                    scanner.bluetoothEnabled().collect { enabled ->
                        val connectionState = heartRate.connectionState.value
                        val linkLive =
                            connectionState == HrConnectionState.CONNECTED ||
                                connectionState == HrConnectionState.CONNECTING
                        if (enabled) {
                            // Only a sheet showing BluetoothOff is restarted. Other states already
                            // reflect a decision that the radio coming back should not override.
                            if (
                                _state.value is StrapSheetState.BluetoothOff &&
                                !linkLive
                            ) {
                                // Bluetooth came back: resume with the remembered strap, or search.
                                remembered?.let { reconnect(it) } ?: startScan()
                            }
                        } else if (!linkLive) {
                            cancelScan()
                            directAttempt = false
                            _state.value = StrapSheetState.BluetoothOff
                        }
                        // else: a live link is left as it is.
                    }
                }

                val connectionState = heartRate.connectionState.value
                // Order matters. Adopting an in-flight connect to the remembered strap comes
                // first. Any other live link leaves the state as it is. Only then are the radio
                // and the remembered strap considered.
                when {
                    // A connect to the remembered strap is already in flight: adopt it
                    // instead of issuing another one.
                    connectionState == HrConnectionState.CONNECTING &&
                        strap != null &&
                        strap.address == heartRate.deviceAddress.value -> {
                        directAttempt = true
                        connectAttempt = true
                        _state.value =
                            StrapSheetState.Connecting(
                                name = heartRate.deviceName.value ?: strap.name,
                            )
                    }

                    connectionState == HrConnectionState.CONNECTED ||
                        connectionState == HrConnectionState.CONNECTING -> Unit

                    !scanner.isBluetoothEnabled() -> {
                        _state.value = StrapSheetState.BluetoothOff
                    }

                    strap != null -> reconnect(strap)

                    else -> startScan()
                }
            }
    }

    /**
     * Tears down whatever is active and returns to a fresh nearby scan. Single-scan
     * discipline stays: [startScan] cancels any prior scan job first.
     */
    fun searchAgain() {
        cancelDirectRetry()
        directAttempt = false
        connectAttempt = false
        // The flag is raised only while disconnect() runs and is cleared right after. States
        // delivered outside that span are handled normally.
        suppressConnectionLoss = true
        heartRate.disconnect()
        suppressConnectionLoss = false
        startScan()
    }

    fun connect(device: ScannedStrap) {
        directAttempt = false
        connectAttempt = true
        // A blank advertised name is shown as no name.
        val displayName = device.name?.takeIf { it.isNotBlank() }
        val pendingScan = scanJob
        scanGeneration++
        scanJob = null
        _state.value = StrapSheetState.Connecting(displayName)
        viewModelScope.launch {
            // Generation was bumped above, so this scan's late snapshots are already ignored.
            // Joining also makes the scan finish stopping before the connect is issued.
            pendingScan?.cancelAndJoin()
            heartRate.connect(device.address, deviceName = displayName)
        }
    }

    /** Drops the live link and resumes nearby search. */
    fun disconnect() {
        cancelDirectRetry()
        directAttempt = false
        connectAttempt = false
        suppressConnectionLoss = true
        heartRate.disconnect()
        suppressConnectionLoss = false
        if (scanner.isBluetoothEnabled()) {
            startScan()
        } else {
            _state.value = StrapSheetState.BluetoothOff
        }
    }

    fun forget() {
        cancelDirectRetry()
        directAttempt = false
        connectAttempt = false
        viewModelScope.launch {
            // The strap is removed from settings before the link is dropped. The collector in init
            // then also sees null.
            settings.forgetStrap()
            remembered = null
            _canForget.value = false
            suppressConnectionLoss = true
            heartRate.disconnect()
            suppressConnectionLoss = false
            if (scanner.isBluetoothEnabled()) {
                startScan()
            } else {
                _state.value = StrapSheetState.BluetoothOff
            }
        }
    }

    fun close() {
        cancelDirectRetry()
        connectAttempt = false
        directAttempt = false
        suppressConnectionLoss = false
        // Bumped before cancelling so a snapshot still buffered in the scan collector cannot
        // overwrite Waiting.
        scanGeneration++
        sessionJob?.cancel()
        connectionJob?.cancel()
        scanJob?.cancel()
        sessionJob = null
        connectionJob = null
        scanJob = null
        _state.value = StrapSheetState.Waiting
    }

    /**
     * Releases the scan and connection collectors along with the scope.
     */
    override fun onCleared() {
        close()
        super.onCleared()
    }

    /** Reacts to [BleHeartRateSource.connectionState], the single source of truth. */
    private suspend fun onConnection(state: HrConnectionState) {
        // A teardown this object started itself is not a lost link; CONNECTED and
        // CONNECTING still get through.
        if (
            suppressConnectionLoss &&
            state != HrConnectionState.CONNECTED &&
            state != HrConnectionState.CONNECTING
        ) {
            return
        }

        when (state) {
            HrConnectionState.CONNECTING -> {
                // A connect started anywhere, not just from this sheet, ends any scan so discovery
                // cannot run alongside it.
                cancelScan()
                _state.value =
                    StrapSheetState.Connecting(
                        heartRate.deviceName.value ?: remembered?.name,
                    )
            }

            HrConnectionState.CONNECTED -> {
                // Any successful link ends every attempt and pending retry, whichever path started
                // it.
                directAttempt = false
                connectAttempt = false
                cancelDirectRetry()
                cancelScan()
                val address = heartRate.deviceAddress.value
                val name = heartRate.deviceName.value
                if (address != null) {
                    // The in-memory copy turns a blank name into null. The raw name is what gets
                    // persisted.
                    val strap = RememberedStrap(address, name?.takeIf { it.isNotBlank() })
                    remembered = strap
                    _canForget.value = true
                    // Persist even if the collecting job is cancelled meanwhile.
                    withContext(NonCancellable) { settings.rememberStrap(address, name) }
                }
                _state.value = StrapSheetState.Connected(name)
            }

            HrConnectionState.RECONNECTING,
            HrConnectionState.DISCONNECTED,
            -> {
                if (directAttempt) {
                    // The direct reconnect dropped: retry shortly while its window lasts.
                    val strap = remembered
                    // A retry waits 500 ms, so it is only scheduled when more than that is left.
                    // With a 15 000 ms window, a drop at 14 700 ms leaves 300 ms and goes straight
                    // to NotFound.
                    val remainingMs = findUntilMs - SystemClock.elapsedRealtime()
                    if (strap != null && remainingMs > 500L && scanner.isBluetoothEnabled()) {
                        retryJob =
                            viewModelScope.launch {
                                delay(500L)
                                // A user action or a successful connect during the delay clears
                                // directAttempt. The pending retry then does nothing.
                                if (!directAttempt) {
                                    return@launch
                                }
                                // The link may have come up on its own while the retry waited.
                                if (heartRate.connectionState.value == HrConnectionState.CONNECTED) {
                                    return@launch
                                }
                                // The retry is given only what remains of the original deadline. A
                                // drop at 6 000 ms retries at 6 500 ms with about 8 500 ms, so
                                // retries never extend the window.
                                val leftMs = findUntilMs - SystemClock.elapsedRealtime()
                                if (leftMs > 0L && scanner.isBluetoothEnabled()) {
                                    _state.value = StrapSheetState.Connecting(strap.name)
                                    heartRate.connect(
                                        address = strap.address,
                                        deviceName = strap.name,
                                        connectTimeoutMs = leftMs,
                                    )
                                } else {
                                    finishDirectAttempt()
                                }
                            }
                    } else {
                        finishDirectAttempt()
                    }
                    return
                }

                // Read before connectAttempt is cleared below. A drop while the sheet shows
                // neither an attempt nor a link (Searching, Results, NotFound and so on) is
                // ignored.
                val finishedConnectAttempt = connectAttempt
                val currentAttemptVisible =
                    finishedConnectAttempt ||
                        _state.value is StrapSheetState.Connecting ||
                        _state.value is StrapSheetState.Connected
                if (!currentAttemptVisible) {
                    return
                }
                // A pending connect that ends without CONNECTED counts as failed. Losing an
                // established Connected link rescans instead.
                val attemptFailed =
                    finishedConnectAttempt || _state.value is StrapSheetState.Connecting

                // Cleared before the outcome is chosen so a following DISCONNECTED is not read as
                // a second failure.
                connectAttempt = false
                cancelScan()
                when {
                    !scanner.isBluetoothEnabled() ->
                        _state.value = StrapSheetState.BluetoothOff

                    // A failed connect is reported rather than rescanned.
                    attemptFailed ->
                        _state.value = StrapSheetState.CouldNotConnect

                    else ->
                        startScan()
                }
            }
        }
    }

    /** Connects directly to the remembered address, without scanning. */
    internal fun reconnect(strap: RememberedStrap) {
        cancelDirectRetry()
        directAttempt = true
        connectAttempt = true
        // Overall budget for a direct reconnect, including its retries.
        val connectTimeoutMs = FIND_REMEMBERED_STRAP_MS
        // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline.
        findUntilMs = SystemClock.elapsedRealtime() + connectTimeoutMs
        cancelScan()
        _state.value = StrapSheetState.Connecting(strap.name)
        heartRate.connect(
            address = strap.address,
            deviceName = strap.name,
            connectTimeoutMs = connectTimeoutMs,
        )
    }

    /** A direct reconnect missed: shows NotFound, or BluetoothOff when the radio is off. */
    private fun finishDirectAttempt() {
        directAttempt = false
        connectAttempt = false
        cancelDirectRetry()
        cancelScan()
        // NotFound carries the remembered name, which may be null.
        _state.value =
            when {
                !scanner.isBluetoothEnabled() -> StrapSheetState.BluetoothOff
                else -> StrapSheetState.NotFound(remembered?.name)
            }
    }

    private fun cancelDirectRetry() {
        retryJob?.cancel()
        retryJob = null
    }

    internal fun startScan() {
        // The cancelled previous collector cannot clear itself synchronously. Claim a new
        // logical scan before `_state` changes so its pending snapshot is ignored rather than
        // overwriting Searching, Results, or Empty.
        scanJob?.cancel()
        // The local deliberately shadows the field. Each collector captures its own number, and
        // any later bump from startScan, cancelScan, connect or close makes the two differ, which
        // silences that collector.
        val scanGeneration = ++scanGeneration

        // Checked at the start of every scan, never cached.
        if (!scanner.isBluetoothEnabled()) {
            _state.value = StrapSheetState.BluetoothOff
            return
        }

        _state.value = StrapSheetState.Searching(emptyList())
        scanJob =
            viewModelScope.launch {
                var latest: List<ScannedStrap> = emptyList()
                scanner.scan().collect { snapshot ->
                    latest = snapshot
                    if (scanGeneration == this@StrapViewModel.scanGeneration) {
                        _state.value = StrapSheetState.Searching(snapshot)
                    }
                }

                // Reached only when the scan flow completes on its own. The last snapshot chooses
                // Empty or Results, and a superseded scan writes nothing.
                if (scanGeneration == this@StrapViewModel.scanGeneration) {
                    _state.value =
                        if (latest.isEmpty()) StrapSheetState.Empty else StrapSheetState.Results(latest)
                }
            }
    }

    internal fun cancelScan() {
        // Invalidate before cancellation so an already-emitted snapshot cannot cross this flow's
        // discovery-stop boundary and reopen picker results.
        scanGeneration++
        scanJob?.cancel()
        scanJob = null
    }
}
