/*
 * Reads and writes settings through SettingsRepository, backed by the preferences DataStore in
 * settingsDataStore: zone inputs and their validation, resolution of those inputs into a maximum
 * heart rate and zones, voice switches, demo mode, pace unit, a remembered strap, and the
 * first-run and example-plan flags. Each setter is followed by reading the first value of the
 * matching flow, so the tests see exactly what was stored.
 */
package app.zonal.data.settings

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet
import app.zonal.zones.defaultZones
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repository: SettingsRepository

    @Before
    fun setUp() = runBlocking {
        // The DataStore outlives a single test, so every test starts from an empty store.
        context.settingsDataStore.edit { it.clear() }
        repository = SettingsRepository(context)
    }

    @Test
    fun zoneSettingsAreStoredAndInvalidValuesIgnored() = runBlocking {
        // An empty store yields the default ZoneSettings.
        assertEquals(ZoneSettings(), repository.settings.first())
        repository.setBirthYear(1990, currentYear = 2025)
        // An age of 1 is rejected and the earlier birth year is kept.
        repository.setBirthYear(2024, currentYear = 2025)
        repository.setKnownMaxHr(185)
        // 300 bpm is rejected and 185 stays.
        repository.setKnownMaxHr(300)
        repository.setMethod(MaxHrMethod.MANUAL)
        val custom = ZoneSet(100, 120, 140, 160, 175, 190)
        repository.setCustomBoundaries(custom)
        // Boundaries that fall from 120 to 90 are rejected, keeping custom.
        repository.setCustomBoundaries(ZoneSet(100, 90, 140, 160, 175, 190))
        assertEquals(ZoneSettings(1990, 185, MaxHrMethod.MANUAL, custom), repository.settings.first())

        repository.clearCustomBoundaries()
        assertNull(repository.settings.first().customBoundaries)
    }

    @Test
    fun storedZoneSettingsResolveToMaximumAndZones() = runBlocking {
        // With no birth year stored, nothing resolves.
        assertNull(resolveZones(repository.settings.first(), currentYear = 2025))
        repository.setBirthYear(1990, currentYear = 2025)
        // Age 35 under the default Tanaka method: 208 − 0.7 × 35 = 183.5, resolved as 184, with
        // the default zones for that maximum.
        assertEquals(ResolvedZones(184, MaxHrMethod.TANAKA, defaultZones(184)), resolveZones(repository.settings.first(), 2025))
        repository.setMethod(MaxHrMethod.AGE_220)
        // Age-based: 220 − 35 = 185.
        assertEquals(185, resolveZones(repository.settings.first(), 2025)?.maxHr)
        // A birth year that is out of range for the current year resolves nothing.
        assertNull(resolveZones(repository.settings.first(), 1995))

        repository.setMethod(MaxHrMethod.MANUAL)
        // Manual without a known maximum resolves to null.
        assertNull(resolveZones(repository.settings.first(), 2025))
        repository.setKnownMaxHr(200)
        assertEquals(ResolvedZones(200, MaxHrMethod.MANUAL, defaultZones(200)), resolveZones(repository.settings.first(), 2025))
        val custom = ZoneSet(100, 120, 140, 160, 175, 190)
        repository.setCustomBoundaries(custom)
        // Custom boundaries replace the computed zones while the maximum stays 200.
        assertEquals(ResolvedZones(200, MaxHrMethod.MANUAL, custom), resolveZones(repository.settings.first(), 2025))
        // An invalid manual maximum is dropped rather than resolved.
        assertNull(resolveZones(ZoneSettings(knownMaxHr = 300, method = MaxHrMethod.MANUAL), 2025))
    }

    @Test
    fun voiceSettingsDefaultOnAndAreStoredPerCategory() = runBlocking {
        // Every voice category is on by default.
        assertEquals(VoiceSettings(), repository.voiceSettings.first())
        repository.setVoiceSteps(false)
        repository.setVoiceWarnings(false)
        // Each category is stored on its own; turning two off leaves the others on.
        assertEquals(VoiceSettings(enabled = true, steps = false, countdowns = true, warnings = false), repository.voiceSettings.first())
        repository.setVoiceEnabled(false)
        repository.setVoiceCountdowns(false)
        assertEquals(VoiceSettings(false, false, false, false), repository.voiceSettings.first())
    }

    @Test
    fun demoModeAndPaceUnitAreStored() = runBlocking {
        assertFalse(repository.demoMode.first())
        // The defaults are demo mode off and km/h.
        assertEquals(PaceUnit.KMH, repository.paceUnit.first())
        repository.setDemoMode(true)
        repository.setPaceUnit(PaceUnit.MIN_PER_KM)
        assertTrue(repository.demoMode.first())
        assertEquals(PaceUnit.MIN_PER_KM, repository.paceUnit.first())
    }

    @Test
    fun strapIsRememberedTrimmedAndForgotten() = runBlocking {
        repository.rememberStrap(" AA:BB ", "  Polar H10 ")
        // Both address and name are stored trimmed.
        assertEquals(RememberedStrap("AA:BB", "Polar H10"), repository.rememberedStrap.first())
        // A new strap without a name does not inherit the old one; a blank address is ignored.
        repository.rememberStrap("CC:DD", " ")
        repository.rememberStrap("  ", "Other")
        assertEquals(RememberedStrap("CC:DD", null), repository.rememberedStrap.first())
        repository.forgetStrap()
        // forgetStrap removes the strap, so the flow emits null.
        assertNull(repository.rememberedStrap.first())
    }

    @Test
    fun firstRunIsStampedOnceAndGatesSeeding() = runBlocking {
        // Before a first run is recorded, example plans are not seeded.
        assertFalse(repository.shouldSeedExamplePlans())
        repository.recordFirstRun(nowMillis = 1_000, versionCode = 3)
        // The second first-run record does not overwrite the first stamp.
        repository.recordFirstRun(nowMillis = 2_000, versionCode = 4)
        // Reading the raw preferences checks the stored keys themselves, not a flow's view of
        // them.
        val prefs = context.settingsDataStore.data.first()
        assertEquals(1_000L, prefs[Keys.firstSeenAt])
        assertEquals(3L, prefs[Keys.firstSeenVersion])
        assertTrue(repository.shouldSeedExamplePlans())
        repository.markExamplePlansSeeded()
        // markExamplePlansSeeded turns the gate off.
        assertFalse(repository.shouldSeedExamplePlans())
    }
}
