package app.zonal.coaching

/**
 * The voice-coaching arbiter. Decides which cue may be spoken now, given what
 * is already speaking; each event method returns the [Cue] to speak, or null.
 *
 * All state is guarded by one lock, and callers pass in the clock (nowMs).
 */
class Announcer {
    private val gate = Any()
    private var nextId = 0
    private var activeId = 0
    private var speaking: AnnouncementKind? = null
    // consumed[stepIndex] = the countdown marks already handled (spoken or
    // skipped) for that step.
    private val consumedMarks = mutableMapOf<Int, MutableSet<Long>>()

    fun step(
        text: String,
        dueAtMs: Long,
        nowMs: Long,
        policy: SpeechPolicy,
    ): Cue? = synchronized(gate) {
        // Early calls count as 0 late: due 5_000 and now 4_000 gives 0, while now 8_500 gives
        // 3_500.
        val lateMs = (nowMs - dueAtMs).coerceAtLeast(0)
        val spoken = speakable(
            text,
            policy.voiceEnabled,
            policy.voiceSteps,
            policy.canUseVoiceCoaching,
            policy.muted,
            policy.paused,
            lateMs,
        ) ?: return@synchronized null
        admit(
            text = spoken,
            kind = AnnouncementKind.STEP,
            lateMs = lateMs,
        )
    }

    /**
     * Feed each countdown reading from [remainingMs]. Speaks at most one
     * countdown mark per call; marks crossed too long ago are consumed
     * without being spoken.
     */
    fun onCountdown(
        stepIndex: Int,
        stepDurationMs: Long,
        remainingMs: Long,
        nextLabel: String?,
        policy: SpeechPolicy,
    ): Cue? = synchronized(gate) {
        // A zero or negative duration speaks nothing and consumes no marks.
        if (stepDurationMs > 0) {
            // Stops at the first cue. Earlier marks may still be consumed first: remainingMs 9_000
            // consumes the 30_000 mark (21_000 late) and speaks the 10_000 mark (1_000 late).
            COUNTDOWN_MARKS_MS.asList().firstNotNullOfOrNull { mark ->
                considerMark(
                    stepIndex = stepIndex,
                    stepDurationMs = stepDurationMs,
                    remainingMs = remainingMs,
                    nextLabel = nextLabel,
                    mark = mark,
                    policy = policy,
                )
            }
        } else {
            null
        }
    }

    /** Arbitration for a free-form cue; dropped when not allowed, too late or blank. */
    fun offer(
        text: String,
        kind: AnnouncementKind,
        dueAtMs: Long,
        nowMs: Long,
        allowed: Boolean,
    ): Cue? = synchronized(gate) {
        val lateMs = (nowMs - dueAtMs).coerceAtLeast(0)
        // This is checked before trimming, so late blank text also returns null here.
        if (!allowed || lateMs > SPEAK_LATE_MS) return@synchronized null
        val t = text.trim()
        if (t.isEmpty()) return@synchronized null
        admit(text = t, kind = kind, lateMs = lateMs)
    }

    /** Marks the current speech as finished, whatever its id. */
    fun speechEnded() = synchronized(gate) {
        activeId = 0
        speaking = null
    }

    /** Marks speech [id] as finished; ignored once a newer cue has taken over. */
    fun speechEnded(id: Int): Unit = synchronized(gate) {
        // A late end for an older id must not clear the newer cue.
        if (activeId == id) {
            activeId = 0
            speaking = null
        }
    }

    /** Teardown: forget the in-flight cue AND all consumed countdown marks. */
    fun reset() = synchronized(gate) {
        speaking = null
        activeId = 0
        consumedMarks.clear()
    }

    // ---- internals ---------------------------------------------------

    private fun considerMark(
        stepIndex: Int,
        stepDurationMs: Long,
        remainingMs: Long,
        nextLabel: String?,
        mark: Long,
        policy: SpeechPolicy,
    ): Cue? {
        // Only steps longer than the mark speak it.
        if (stepDurationMs <= mark) return null
        if (consumed(stepIndex, mark)) return null
        // For example, mark 10_000 with remainingMs 8_500 is 1_500 late and may speak. With
        // remainingMs 6_000 it is 4_000 late and is consumed silently.
        val lateMs = mark - remainingMs
        if (lateMs < 0) return null // hasn't crossed this mark yet
        // Too late to speak: consume it so it is never spoken.
        if (lateMs > SPEAK_LATE_MS) {
            consume(stepIndex, mark)
            return null
        }
        // A rejected mark is not consumed, so a later reading may still speak it.
        if (!countdownAllowed(policy)) return null
        val text = countdownAnnouncement(mark, nextLabel) ?: return null
        // While something else speaks, a valid crossing is dropped AND
        // consumed (no replay later).
        speaking?.let { current ->
            if (!interrupts(AnnouncementKind.COUNTDOWN, current)) {
                consume(stepIndex, mark)
                return null
            }
        }
        // Consuming before admit means each mark yields at most one cue per step until reset.
        consume(stepIndex, mark)
        return admit(text = text, kind = AnnouncementKind.COUNTDOWN, lateMs = lateMs)
    }

    private fun admit(text: String, kind: AnnouncementKind, lateMs: Long): Cue? {
        // A HIGHER-priority in-flight speech is NEVER cut.
        speaking?.let { current ->
            if (!interrupts(kind, current)) return null
        }
        // True whenever anything is in flight, including a lower-priority cue being cut off.
        val interrupt = speaking != null
        // Ids start at 1, so activeId 0 means nothing is active.
        nextId++
        activeId = nextId
        speaking = kind
        return Cue(id = nextId, text = text, kind = kind, interrupt = interrupt, lateMs = lateMs)
    }

    private fun consumed(stepIndex: Int, mark: Long): Boolean = consumedMarks[stepIndex]?.contains(mark) ?: false

    private fun consume(stepIndex: Int, mark: Long) {
        consumedMarks.getOrPut(stepIndex) { mutableSetOf() }.add(mark)
    }

    /**
     * STEP cuts in on anything, even another STEP. Two cues of the same non-step kind never cut
     * each other.
     */
    private fun interrupts(kind: AnnouncementKind, current: AnnouncementKind): Boolean = when {
        // A step always cuts in.
        kind == AnnouncementKind.STEP -> true
        else -> kind.ordinal < current.ordinal // strictly higher priority cuts
    }
}

/** The shared suppression bundle for auto countdown speech. */
fun countdownAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && policy.voiceCountdowns && policy.canUseVoiceCoaching && !policy.muted && !policy.paused

/** The shared suppression bundle for zone-warning speech. */
fun warningAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && policy.voiceWarnings && policy.canUseVoiceCoaching && !policy.muted && !policy.paused

/** Signal-loss speech depends only on the voice and mute settings. */
fun signalLostAllowed(policy: SpeechPolicy): Boolean =
    policy.voiceEnabled && !policy.muted
