package app.zonal.coaching

/** Priority-ordered kind; LOWER ordinal = HIGHER priority. */
enum class AnnouncementKind { STEP, COUNTDOWN, WARNING, SIGNAL_LOST }
