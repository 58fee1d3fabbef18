/*
 * Values for the session table's status column.
 */
package app.zonal.data.db

enum class SessionStatus {
    IN_PROGRESS,
    COMPLETED,
}
