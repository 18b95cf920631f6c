/*
 * Suspending callable that returns the negation of its boolean argument.
 */
package br.com.cyrivio.ui.main

internal class ConfortoNegacao {

    suspend operator fun invoke(flag: Boolean) = !flag
}
