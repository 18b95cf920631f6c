/*
 * Suspending callable that returns its boolean argument unchanged.
 */
package br.com.cyrivio.ui.main

internal class InspecaoVisualFlag {

    suspend operator fun invoke(flag: Boolean) = flag
}
