@file:JvmName("SettingsRepositoryKt")

package app.zonal.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet
import app.zonal.zones.ZoneUpdate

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
