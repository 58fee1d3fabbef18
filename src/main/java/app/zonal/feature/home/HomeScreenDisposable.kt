/*
 * Ends a Home screen effect: it detaches the lifecycle observer, then tells the view model the
 * screen is hidden.
 */
package app.zonal.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class HomeScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // This stops the freshness loop and clears the shown reading.
        viewModel.onHidden()
    }
}
