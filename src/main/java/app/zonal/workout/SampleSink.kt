package app.zonal.workout

/** Receives recorded samples in batches. */
interface SampleSink {
    /**
     * Suspending; activeMs is one value per batch, unlike each sample's elapsedMs.
     */
    suspend fun onSamples(
        samples: List<RecordedSample>,
        activeMs: Long,
    )
}
