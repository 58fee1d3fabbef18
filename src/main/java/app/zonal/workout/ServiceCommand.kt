package app.zonal.workout

/** What one incoming command means to the recording service. */
enum class ServiceCommand { Start, Pause, Resume, Stop, Abort }

/** Map an intent action to a command. Anything unknown aborts. */
fun serviceCommand(action: String?): ServiceCommand = when (action) {
    "app.zonal.workout.START" -> ServiceCommand.Start
    "app.zonal.workout.PAUSE" -> ServiceCommand.Pause
    "app.zonal.workout.RESUME" -> ServiceCommand.Resume
    "app.zonal.workout.STOP" -> ServiceCommand.Stop
    else -> ServiceCommand.Abort
}
