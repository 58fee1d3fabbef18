/*
 * Event kinds, stored as text in the session_event type column.
 */
package app.zonal.data.db

enum class SessionEventType {
    PAUSE,
    RESUME,
    STEP_START,
    SIGNAL_LOST,
    SIGNAL_RESTORED,
}
