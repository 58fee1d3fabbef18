/*
 * Names every preference stored in the app's Preferences DataStore, each key pairing a stored
 * string name with its value type. Code elsewhere reads and writes through these objects, so
 * renaming a key's string makes values saved under the old name unreachable.
 */
package app.zonal.data.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object Keys {
    val birthYear: Preferences.Key<Int> = intPreferencesKey("birth_year")
    val knownMaxHr: Preferences.Key<Int> = intPreferencesKey("known_max_hr")
    /**
     * The method is stored as plain text, so readers have to map it back and cope with
     * unrecognised values.
     */
    val method: Preferences.Key<String> = stringPreferencesKey("max_hr_method")
    /**
     * Lower bounds for zones 1 to 5 plus the top of zone 5 make six ints that together bound five
     * zones.
     */
    val z1Low: Preferences.Key<Int> = intPreferencesKey("z1_low")
    val z2Low: Preferences.Key<Int> = intPreferencesKey("z2_low")
    val z3Low: Preferences.Key<Int> = intPreferencesKey("z3_low")
    val z4Low: Preferences.Key<Int> = intPreferencesKey("z4_low")
    val z5Low: Preferences.Key<Int> = intPreferencesKey("z5_low")
    val z5High: Preferences.Key<Int> = intPreferencesKey("z5_high")

    // A remembered strap is meaningless without its address.
    val strapAddress: Preferences.Key<String> = stringPreferencesKey("strap_address")
    val strapName: Preferences.Key<String> = stringPreferencesKey("strap_name")
    val firstSeenAt: Preferences.Key<Long> = longPreferencesKey("first_seen_at")
    val firstSeenVersion: Preferences.Key<Long> = longPreferencesKey("first_seen_version")
    /**
     * Holds a PaceUnit name; paceUnitFromStored turns missing or unrecognised text into KMH.
     */
    val paceUnit: Preferences.Key<String> = stringPreferencesKey("pace_unit")
    val examplePlansSeeded: Preferences.Key<Boolean> = booleanPreferencesKey("example_plans_seeded")
    // Step announcements — master + per-category, default ON.
    val voiceEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("voice_enabled")
    val voiceSteps: Preferences.Key<Boolean> = booleanPreferencesKey("voice_steps")
    val voiceCountdowns: Preferences.Key<Boolean> = booleanPreferencesKey("voice_countdowns")
    val voiceWarnings: Preferences.Key<Boolean> = booleanPreferencesKey("voice_warnings")
    val demoMode: Preferences.Key<Boolean> = booleanPreferencesKey("demo_mode")
}
