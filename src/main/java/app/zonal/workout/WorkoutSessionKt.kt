package app.zonal.workout

private const val TICK_MS = 1_000L

const val SAMPLE_FLUSH_MS = 5_000L

/**
 * Negative sentinel standing for no step.
 */
private const val NO_STEP = -1
