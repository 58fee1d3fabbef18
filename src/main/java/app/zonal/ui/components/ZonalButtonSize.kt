package app.zonal.ui.components

/** Button height scale. */
enum class ZonalButtonSize {
    Normal, // h-14 / 56, button type · the default height
    /**
     * Small also shrinks the icon to space5 and the inset to space4.
     */
    Small,  // h-10 / 40, body-s label, tighter inset
}
