/*
 * Fixed timing and heart-rate limits for spoken coaching cues; every duration here is in
 * milliseconds.
 */
package app.zonal.coaching

/**
 * Keep COUNTDOWN_MARKS_MS descending; onCountdown speaks at most the first mark that yields a cue
 * per reading.
 */
const val COUNTDOWN_30_MS = 30_000L
const val COUNTDOWN_10_MS = 10_000L

/** Countdown marks, checked in this (descending) order. */
val COUNTDOWN_MARKS_MS: LongArray = longArrayOf(COUNTDOWN_30_MS, COUNTDOWN_10_MS)

/**
 * The tolerance is in beats per minute; the sustain, cooldown and grace values below are
 * milliseconds.
 */
const val WARNING_TOLERANCE_BPM = 10
const val WARNING_SUSTAIN_MS = 20_000L
const val WARNING_COOLDOWN_MS = 60_000L
const val WARNING_GRACE_MS = 60_000L
// The latest a cue may still be spoken after it was due.
const val SPEAK_LATE_MS = 3_000L
