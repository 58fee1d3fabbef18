/*
 * Lists the three fixed styles a zone bar can take.
 */
package app.zonal.ui.components

enum class ZoneBarStyle { CompactHistory, CompactHeader, Detailed }
