/*
 * Groups a session token with the user's name, email, phone and permission strings.
 */
package br.com.cyrivio.data.remote

data class AppSessao(
    val token: String,
    val nome: String,
    val email: String,
    val telefone: String,
    val permissoes: List<String>
)
