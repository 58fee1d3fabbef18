package app.zonal.export

/**
 * One laid-out page: the blocks that fit on it.
 */
data class PdfPage(
    val blocks: List<PdfBlock>,
)
