package app.zonal.coaching

/** What to speak, and why. */
data class Cue(
    val id: Int,
    val text: String,
    val kind: AnnouncementKind,
    /** True when this cue cuts in on speech still in flight. */
    val interrupt: Boolean,
    /** How late the cue is relative to when it was due. */
    val lateMs: Long,
)
