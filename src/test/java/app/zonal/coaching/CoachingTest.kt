/*
 * Checks the coaching text and its timing: the sentences spoken for a step, a countdown or a
 * heart-rate warning, the Announcer that turns countdown marks, steps and warnings into numbered
 * Cues one at a time, and WarningRules, which decides when a reading outside the target zone
 * becomes a warning. Announcer and WarningRules keep state between calls, so their tests are
 * ordered sequences where each assertion depends on the calls before it.
 */
package app.zonal.coaching

import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.plan.ellipticalIntervals
import app.zonal.zones.defaultZones
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoachingTest {
    /**
     * Every voice switch is on and nothing is muted or paused, so only timing and priority can
     * hold a cue back.
     */
    private val voice = SpeechPolicy(voiceEnabled = true, voiceSteps = true, voiceCountdowns = true,
        canUseVoiceCoaching = true, muted = false, paused = false)

    @Test
    fun spokenStepText() {
        // Speeds are in tenths of km/h, so 100 is spoken as 10 kilometres an hour; the trimmed
        // label opens the sentence.
        assertEquals("Run. For the next 3 minutes, run 10 kilometres an hour. Aim for zone 3.",
            stepAnnouncement(ExerciseType.RUNNING, " Run ", 180_000, 3, 100, null, null, null, false, PaceUnit.KMH))
        // 60 tenths is 6 km/h, spoken as a pace of 10 minutes per kilometre; the target 7 adds no
        // zone sentence.
        assertEquals("For the next 1 minute 30 seconds, walk 10 minutes per kilometre.",
            stepAnnouncement(ExerciseType.WALKING, "", 90_000, 7, 60, null, null, null, false, PaceUnit.MIN_PER_KM))
        // On the elliptical the speed argument is not spoken; resistance 5 and the 60 are.
        assertEquals("Go. For the next minute, set the resistance to 5 and hold 60.",
            stepAnnouncement(ExerciseType.ELLIPTICAL, "Go", 60_000, null, 50, 5, 60, null, false, PaceUnit.KMH))
        // A resistance equal to the previous one, 9, is spoken as keep rather than set.
        assertEquals("For the next 2 hours, keep the resistance at 9.",
            stepAnnouncement(ExerciseType.ELLIPTICAL, "", 7_200_000, null, null, 9, null, 9, true, PaceUnit.KMH))
        // The editor speaks a step as the workout would: block 1's Recovery follows Work at 9.
        assertEquals("Recovery. For the next 2 minutes, lower the resistance to 5. Aim for zone 2.",
            editorStepAnnouncement(ellipticalIntervals(), 1, 1, PaceUnit.KMH))
        assertEquals("Resistance 8 · 60", shortInstruction(ExerciseType.ELLIPTICAL, 50, 8, 60, PaceUnit.KMH))
        // 95 tenths is 9.5 km/h; 60 / 9.5 ≈ 6.32 minutes, shown as 6:19 per km.
        assertEquals("6:19 /km", shortInstruction(ExerciseType.RUNNING, 95, 8, 60, PaceUnit.MIN_PER_KM))
        assertNull(shortInstruction(ExerciseType.WALKING, null, 8, 60, PaceUnit.KMH))
    }

    @Test
    fun countdownAndWarningText() {
        assertEquals("30 seconds, then Walk.", countdownAnnouncement(30_000, " Walk "))
        // A blank next label means the workout ends there.
        assertEquals("30 seconds, then you're done.", countdownAnnouncement(30_000, " "))
        assertEquals("10 seconds.", countdownAnnouncement(10_000, "Walk"))
        assertNull(countdownAnnouncement(20_000, "Walk"))
        assertEquals("Heart rate above zone 3. Ease off a little.", heartRateWarningAnnouncement(3, HrWarning.ABOVE))
        assertEquals("Heart rate below zone 2. Pick it up a little.", heartRateWarningAnnouncement(2, HrWarning.BELOW))
    }

    @Test
    fun announcerConsumesLateMarksAndKeepsPriority() {
        // Cue ids count up across the announcer's life, and speechEnded must receive the id of the
        // cue still speaking to free it.
        val announcer = Announcer()
        // The 30 s mark is 21 s late and dropped; the 10 s mark is spoken once.
        assertEquals(Cue(1, "10 seconds.", AnnouncementKind.COUNTDOWN, false, 1_000),
            announcer.onCountdown(0, 60_000, 9_000, "Walk", voice))
        assertNull(announcer.onCountdown(0, 60_000, 8_000, "Walk", voice))
        // The step cue goes out while cue 1 has not ended, and becomes the cue that is speaking.
        assertEquals(Cue(2, "Run.", AnnouncementKind.STEP, true, 0), announcer.step(" Run. ", 5_000, 4_000, voice))
        assertNull(announcer.offer("Warn", AnnouncementKind.WARNING, 0, 0, allowed = true))
        announcer.speechEnded(1) // a stale end leaves the step speaking
        assertNull(announcer.offer("Warn", AnnouncementKind.WARNING, 0, 0, allowed = true))
        announcer.speechEnded(2)
        assertEquals(Cue(3, "Warn", AnnouncementKind.WARNING, false, 3_000),
            announcer.offer(" Warn ", AnnouncementKind.WARNING, 0, 3_000, allowed = true))
        assertNull(announcer.step("Late", 0, 3_001, voice))
        announcer.reset()
        // A muted crossing is not consumed, so the next reading still speaks it.
        assertNull(announcer.onCountdown(1, 60_000, 29_000, "Walk", voice.copy(muted = true)))
        assertEquals("30 seconds, then Walk.", announcer.onCountdown(1, 60_000, 28_000, "Walk", voice)?.text)
    }

    @Test
    fun warningRulesThresholdSustainGraceAndRepeat() {
        val zones = defaultZones(200) // zone 3 is 140..159
        // A warning needs a 10 bpm margin beyond the zone: 170 is 160 + 10 and 129 is below 140 −
        // 10, while 169 and 130 give null.
        assertEquals(listOf(null, HrWarning.ABOVE, null, HrWarning.BELOW),
            listOf(169, 170, 130, 129).map { outsideBand(3, zones, it) })
        assertNull(outsideBand(6, zones, 200))
        assertNull(outsideBand(3, null, 200))
        val rules = WarningRules()
        fun at(ms: Long, bpm: Int, step: Int = 0, start: Long = 0, paused: Boolean = false) =
            rules.update(ms, step, start, 3, zones, bpm, paused)
        assertNull(at(30_000, 175)) // within the step's first minute
        assertNull(at(59_999, 175))
        // The step began at 0, so nothing is reported before 60 000 ms, the end of its grace
        // minute.
        assertEquals(HrWarning.ABOVE, at(60_000, 175))
        assertNull(at(90_000, 175)) // repeats only after a minute
        assertEquals(HrWarning.ABOVE, rules.shown())
        assertEquals(HrWarning.ABOVE, at(120_000, 175))
        assertNull(at(121_000, 120)) // now below: must be sustained 20 s
        assertNull(at(140_999, 120))
        // A paused reading at the 20 s point gives nothing; the same reading unpaused gives BELOW.
        assertNull(at(141_000, 120, paused = true))
        assertEquals(HrWarning.BELOW, at(141_000, 120))
        // A reading back inside the band returns null and clears what shown() reports.
        assertNull(at(150_000, 150))
        assertNull(rules.shown())
        // A new step starts a fresh grace minute.
        assertNull(at(200_000, 175, step = 1, start = 180_000))
        assertEquals(HrWarning.ABOVE, at(240_000, 175, step = 1, start = 180_000))
    }
}
