/*
 * Enumerates five strap states as plain constants with no attached data.
 */
package app.zonal.ui.components

enum class StrapState { Connected, Reconnecting, Searching, Off, Demo }
