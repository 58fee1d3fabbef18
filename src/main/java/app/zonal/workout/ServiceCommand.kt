package app.zonal.workout

/** What one incoming command means to the recording service. */
enum class ServiceCommand { Start, Pause, Resume, Stop, Abort }
