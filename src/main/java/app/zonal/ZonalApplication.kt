/*
 * Creates the app-wide AppContainer when the process starts, then has it record the first run with
 * the installed version code.
 */
package app.zonal

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build

class ZonalApplication : Application() {
    /**
     * Accessing this before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.recordFirstRun(versionCode())
    }

    @Suppress("DEPRECATION")
    private fun versionCode(): Long {
        // API 33 and later use the PackageInfoFlags overload; older releases use the int-flags
        // overload.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
        return info.longVersionCode
    }
}
