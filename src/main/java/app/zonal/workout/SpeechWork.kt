package app.zonal.workout

import app.zonal.coaching.HrWarning

/** One unit of speech work, stamped with when it was noticed. */
sealed interface SpeechWork {
    /** A step announcement by index. */
    data class Step(val index: Int, val noticedAtMs: Long) : SpeechWork

    /** A coaching warning with its HR zone. */
    data class Warning(
        val warning: HrWarning,
        val zone: Int,
        val noticedAtMs: Long,
    ) : SpeechWork

    /**
     * A countdown within a step. Carries the raw figures (step, length, time left, next
     * label) rather than a finished line.
     */
    data class Countdown(
        val stepIndex: Int,
        val stepDurationMs: Long,
        val remainingMs: Long,
        val nextLabel: String?,
        val noticedAtMs: Long,
    ) : SpeechWork

    /** The line for a lost HR signal. */
    data class SignalLost(val noticedAtMs: Long) : SpeechWork

    /** The finish announcement. */
    data class Complete(val noticedAtMs: Long) : SpeechWork
}
