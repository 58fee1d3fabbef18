package app.zonal.feature.permissions

/**
 * Where a permission group's explainer is in the grant flow.
 */
private enum class PermissionStep {
    Explain,
    Denied,
    Permanent,
    Notifications,
}
