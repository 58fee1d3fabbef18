package app.zonal.feature.permissions

/**
 * Where a permission group's explainer is in the grant flow.
 */
internal enum class PermissionStep {
    Explain,
    Denied,
    Permanent,
    Notifications,
}
