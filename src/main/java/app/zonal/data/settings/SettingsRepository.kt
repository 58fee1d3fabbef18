package app.zonal.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import app.zonal.access.firstRunToWrite
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet
import app.zonal.zones.ZoneUpdate
import app.zonal.zones.validateBirthYear
import app.zonal.zones.validateManualMaxHr
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The settings store, backed by the preferences DataStore. Writes that the `zones`
 * validation rules would reject are ignored rather than persisted.
 */
class SettingsRepository(context: Context) {

    /**
     * Using applicationContext keeps the repository from holding on to an Activity context.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.settingsDataStore

    /** The resolved-from-raw settings, observed live. */
    val settings: Flow<ZoneSettings> = dataStore.data.map { it.toZoneSettings() }

    /** The unit used to display pace values, observed live. */
    val paceUnit: Flow<PaceUnit> = dataStore.data.map {
        paceUnitFromStored(it[Keys.paceUnit])
    }

    /** The spoken-cue settings, observed live. */
    val voiceSettings: Flow<VoiceSettings> = dataStore.data.map {
        voiceSettingsFromStored(
            enabled = it[Keys.voiceEnabled],
            steps = it[Keys.voiceSteps],
            countdowns = it[Keys.voiceCountdowns],
            warnings = it[Keys.voiceWarnings],
        )
    }

    /** The remembered strap, observed live. */
    val rememberedStrap: Flow<RememberedStrap?> = dataStore.data.map { it.toRememberedStrap() }

    /** Whether demo mode is on; false when it was never stored. */
    val demoMode: Flow<Boolean> = dataStore.data.map { it[Keys.demoMode] == true }

    /** Persist whether demo mode is on. */
    suspend fun setDemoMode(enabled: Boolean) {
        dataStore.edit { it[Keys.demoMode] = enabled }
    }

    /**
     * Remember a strap by its address. A blank address is ignored. A null or blank [name]
     * removes any remembered name.
     */
    suspend fun rememberStrap(address: String, name: String?) {
        val cleanAddress = address.trim()
        if (cleanAddress.isEmpty()) return // never persist a blank address
        val cleanName = name?.trim()?.takeIf { it.isNotEmpty() }
        dataStore.edit {
            it[Keys.strapAddress] = cleanAddress
            // The old name is removed when no usable name is given, so a name from a previously
            // remembered strap never carries over to a new address.
            if (cleanName != null) it[Keys.strapName] = cleanName else it.remove(Keys.strapName)
        }
    }

    /** Forget the remembered strap, clearing the address and its display name together. */
    suspend fun forgetStrap() {
        // Both keys are cleared in one edit, so a name never outlives its address.
        dataStore.edit {
            it.remove(Keys.strapAddress)
            it.remove(Keys.strapName)
        }
    }

    /** Store the birth year; an out-of-range year is ignored. */
    suspend fun setBirthYear(year: Int, currentYear: Int) {
        if (validateBirthYear(year, currentYear) != null) return
        dataStore.edit { it[Keys.birthYear] = year }
    }

    /** Store the known-max override; an out-of-range max is ignored. */
    suspend fun setKnownMaxHr(maxHr: Int) {
        if (validateManualMaxHr(maxHr) != null) return
        dataStore.edit { it[Keys.knownMaxHr] = maxHr }
    }

    /** Store the max-HR estimation method. */
    suspend fun setMethod(method: MaxHrMethod) {
        // This stores the enum constant's name, so renaming a constant changes what is stored and
        // what older stores hold.
        dataStore.edit { it[Keys.method] = method.name }
    }

    /**
     * Store custom zone boundaries. A boundary set that the zone rules reject
     * is not written at all.
     */
    suspend fun setCustomBoundaries(zoneSet: ZoneSet) {
        // Validate the whole set through the pure rules before touching storage.
        val probe = zoneSet.withBoundary(0, zoneSet.z1Low)
        // The probe writes z1Low back onto boundary 0, so the only thing checked is the set as
        // given. A Rejected result returns before any edit starts, and nothing signals the caller.
        if (probe is ZoneUpdate.Rejected) return

        // All six boundaries go into one edit, so observers of settings never see old and new
        // boundaries mixed.
        dataStore.edit {
            it[Keys.z1Low] = zoneSet.z1Low
            it[Keys.z2Low] = zoneSet.z2Low
            it[Keys.z3Low] = zoneSet.z3Low
            it[Keys.z4Low] = zoneSet.z4Low
            it[Keys.z5Low] = zoneSet.z5Low
            it[Keys.z5High] = zoneSet.z5High
        }
    }

    /** Clear custom boundaries back to null (restore percentage defaults). */
    suspend fun clearCustomBoundaries() {
        // Clearing all six in one edit never leaves a partial custom set behind.
        dataStore.edit {
            it.remove(Keys.z1Low)
            it.remove(Keys.z2Low)
            it.remove(Keys.z3Low)
            it.remove(Keys.z4Low)
            it.remove(Keys.z5Low)
            it.remove(Keys.z5High)
        }
    }

    /** Store the pace unit. */
    suspend fun setPaceUnit(unit: PaceUnit) {
        dataStore.edit { it[Keys.paceUnit] = unit.name }
    }

    /** Store whether spoken cues are enabled at all. */
    suspend fun setVoiceEnabled(enabled: Boolean) {
        dataStore.edit { it[Keys.voiceEnabled] = enabled }
    }

    /** Store whether step entries are spoken. */
    suspend fun setVoiceSteps(enabled: Boolean) {
        dataStore.edit { it[Keys.voiceSteps] = enabled }
    }

    /** Store whether countdowns are spoken. */
    suspend fun setVoiceCountdowns(enabled: Boolean) {
        dataStore.edit { it[Keys.voiceCountdowns] = enabled }
    }

    /** Store whether warnings are spoken. */
    suspend fun setVoiceWarnings(enabled: Boolean) {
        dataStore.edit { it[Keys.voiceWarnings] = enabled }
    }

    /**
     * Whether example plans should be seeded now: true only once [recordFirstRun] has stamped
     * [Keys.firstSeenAt] and [markExamplePlansSeeded] has not been called yet.
     */
    suspend fun shouldSeedExamplePlans(): Boolean {
        // One snapshot is read, so both keys come from the same stored state.
        val prefs = dataStore.data.first()
        // Seeding waits for recordFirstRun, so this returns false until the first-seen stamp
        // exists, even if seeding never happened.
        if (prefs[Keys.firstSeenAt] == null) return false // first run not recorded yet
        // A missing flag counts as not seeded.
        return prefs[Keys.examplePlansSeeded] != true
    }

    /** Mark the example plans as seeded for this install — see [shouldSeedExamplePlans]. */
    suspend fun markExamplePlansSeeded() {
        dataStore.edit { it[Keys.examplePlansSeeded] = true }
    }

    /**
     * Stamp the install's first-seen time and version. Each value is written only while it is
     * still missing, so later calls never move it.
     */
    suspend fun recordFirstRun(nowMillis: Long, versionCode: Long) {
        // The read of existing values and the write share one edit transaction. Two overlapping
        // calls therefore cannot both see a missing stamp and both write it. A null from
        // firstRunToWrite leaves the store untouched.
        dataStore.edit { prefs ->
            val write = firstRunToWrite(
                storedFirstSeenAt = prefs[Keys.firstSeenAt],
                storedFirstSeenVersion = prefs[Keys.firstSeenVersion],
                nowMillis = nowMillis,
                versionCode = versionCode,
            ) ?: return@edit

            // Per-key guard, not a block guard: a store that holds the stamp but not
            // the version gets the missing half without losing the stamp.
            if (prefs[Keys.firstSeenAt] == null) prefs[Keys.firstSeenAt] = write.firstSeenAt
            if (prefs[Keys.firstSeenVersion] == null) {
                prefs[Keys.firstSeenVersion] = write.firstSeenVersion
            }
        }
    }
}

/** One extension, one DataStore file; a corrupt file is replaced by empty preferences. */
internal val Context.settingsDataStore: DataStore<Preferences> by
    preferencesDataStore(
        name = "settings",
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
    )

// ── Pure mapping ──────────────────────────────────────────────────────────

/** Blank address means no remembered strap; a blank name is dropped. */
internal fun Preferences.toRememberedStrap(): RememberedStrap? {
    // Trimming first makes a whitespace-only address count as absent, so a stored name alone
    // yields null.
    val address = this[Keys.strapAddress]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val name = this[Keys.strapName]?.trim()?.takeIf { it.isNotEmpty() }
    return RememberedStrap(address, name)
}

/** An unknown or missing method falls back to `TANAKA`. */
internal fun Preferences.toZoneSettings(): ZoneSettings {
    // Matching is exact against enum names, so a differently cased value also falls back to
    // TANAKA.
    val method = this[Keys.method]?.let { stored ->
        MaxHrMethod.entries.firstOrNull { it.name == stored }
    } ?: MaxHrMethod.TANAKA
    // Birth year and known max heart rate stay null when they were never stored.
    return ZoneSettings(this[Keys.birthYear], this[Keys.knownMaxHr], method, readBoundaries(this))
}

/**
 * An all-or-nothing boundary set: any missing key, or a set the zone
 * validation rejects, yields null.
 */
private fun readBoundaries(prefs: Preferences): ZoneSet? {
    // One missing key drops the whole set rather than mixing stored values with defaults.
    val z1Low = prefs[Keys.z1Low] ?: return null
    val z2Low = prefs[Keys.z2Low] ?: return null
    val z3Low = prefs[Keys.z3Low] ?: return null
    val z4Low = prefs[Keys.z4Low] ?: return null
    val z5Low = prefs[Keys.z5Low] ?: return null
    val z5High = prefs[Keys.z5High] ?: return null
    val set = ZoneSet(z1Low, z2Low, z3Low, z4Low, z5Low, z5High)
    // Re-applying an unchanged boundary runs the set's validation.
    if (set.withBoundary(0, set.z1Low) is ZoneUpdate.Rejected) {
        // An invalid stored set is treated as unset, not repaired.
        return null
    }
    return set
}
