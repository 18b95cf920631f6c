/*
 * Wraps the comfort screen as a navigation destination: the class is itself a composable function
 * that receives the animation scope and back-stack entry, and its back action pops the controller.
 */
package br.com.cyrivio.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.cyrivio.ui.main.ConfortoScreen

internal class ConfortoScreenRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Neither argument is read here; the screen only gets a way back.
        ConfortoScreen(onBack = { navController.popBackStack() })
    }
}
