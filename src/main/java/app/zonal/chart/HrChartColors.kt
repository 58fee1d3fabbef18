package app.zonal.chart

/**
 * The chart's colour tokens as ARGB ints. The live-only tokens after [z5Soft] default to the
 * light palette, which the PDF report prints on.
 */
data class HrChartColors(
    val ink: Int,
    val inkFaint: Int,
    val lineStrong: Int,
    val z1Soft: Int,
    val z2Soft: Int,
    val z3Soft: Int,
    val z4Soft: Int,
    val z5Soft: Int,
    val surface: Int = 0xFFFFFFFF.toInt(),
    val inkMuted: Int = 0xFF4B5C67.toInt(),
    val z1: Int = 0xFFA3B0BC.toInt(),
    val z2: Int = 0xFF4FA3E3.toInt(),
    val z3: Int = 0xFF35B27A.toInt(),
    val z4: Int = 0xFFF0A332.toInt(),
    val z5: Int = 0xFFEC5750.toInt(),
)
