package app.zonal.export

/**
 * Every user-visible string the report shows, passed in to the renderer.
 */
data class PdfLabels(
    val justRecord: String,
    val demo: String,
    val walking: String,
    val running: String,
    val elliptical: String,
    val active: String,
    val total: String,
    val average: String,
    val max: String,
    val min: String,
    val bpm: String,
    val unavailable: String,
    val timeInZones: String,
    val zoneNames: List<String>,
    val noZones: String,
    val heartRate: String,
    val noHeartRate: String,
    val steps: String,
    val noTarget: String,
)
