package app.zonal.workout

/** What one incoming command means to the recording service. */
enum class ServiceCommand { Start, Pause, Resume, Stop, Abort }

/** Map an intent action to a command. Anything unknown aborts. */
fun serviceCommand(action: String?): ServiceCommand = when (action) {
    WorkoutService.ACTION_START -> ServiceCommand.Start
    WorkoutService.ACTION_PAUSE -> ServiceCommand.Pause
    WorkoutService.ACTION_RESUME -> ServiceCommand.Resume
    WorkoutService.ACTION_STOP -> ServiceCommand.Stop
    else -> ServiceCommand.Abort
}
