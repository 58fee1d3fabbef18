/*
 * Wraps beginPlan as a (Long) -> Unit function object that holds the container, nav controller,
 * scope and context, so callers pass only a plan id.
 */
package app.zonal.ui.navigation

import android.content.Context

import androidx.navigation.NavHostController

import app.zonal.AppContainer

import kotlinx.coroutines.CoroutineScope

internal class BeginPlanCallback(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Long) -> Unit {
    override fun invoke(planId: Long) = beginPlan(container, navController, scope, context, planId)
}
