package app.zonal.export

/**
 * A laid-out block of the report.
 */
sealed interface PdfBlock {

    /** The session title. */
    data class Title(val text: String) : PdfBlock

    /** A section heading. */
    data class Section(val text: String) : PdfBlock

    /** One body text row. */
    data class Body(val text: String) : PdfBlock

    /** The HR chart. */
    data object Chart : PdfBlock

    /** One row of the step table. */
    data class Step(val row: PdfStepRow) : PdfBlock
}
