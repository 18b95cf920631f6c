package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/** Persiste a sessão do usuário; as permissões ficam separadas por vírgula. */
fun MutablePreferences.setSessaoApp(
    token: String,
    nome: String,
    email: String,
    telefone: String,
    perms: List<String>,
) {
    this[AppPreferences.Keys.APP_TOKEN] = token
    this[AppPreferences.Keys.APP_NOME] = nome
    this[AppPreferences.Keys.APP_EMAIL] = email
    this[AppPreferences.Keys.APP_TELEFONE] = telefone
    // An empty list is stored as an empty string. A permission containing a comma cannot be told
    // apart from two permissions.
    this[AppPreferences.Keys.APP_PERMS] = perms.joinToString(",")
}
