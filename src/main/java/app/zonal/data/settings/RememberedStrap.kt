package app.zonal.data.settings

/**
 * The remembered strap. The name may be absent while the address persists.
 */
data class RememberedStrap(val address: String, val name: String?)
