/*
 * Stores the app's settings, fleet data, login session, device id and an occurrence counter in a
 * preferences DataStore reached through context.dataStore. Each setting is read as a Flow that
 * maps the whole preferences snapshot to one value and supplies a default when the key is absent.
 * Writes go through suspend edit calls, and each call is one atomic transaction. Grouped values
 * such as the fleet and the session are written together in a single edit. The device id and
 * occurrence counter do their read and write inside the edit, so concurrent callers still get
 * consistent results.
 */
package br.com.cyrivio.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AppPreferences @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * These string names are the identifiers on disk, so renaming one makes earlier saved values
     * unreachable and the matching flow falls back to its default.
     */
    internal object Keys {
        val SENSITIVITY = floatPreferencesKey("sensitivity")
        val HIGH_ACCURACY = booleanPreferencesKey("high_accuracy")
        val UPLOAD_ENABLED = booleanPreferencesKey("upload_enabled")
        val WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val CAMERA_AUTO = booleanPreferencesKey("camera_auto")
        val CAMERA_TEMPO_REAL = booleanPreferencesKey("camera_tempo_real")
        val VEICULO = stringPreferencesKey("veiculo")
        val ONIBUS_LINHA = stringPreferencesKey("onibus_linha")
        val ONIBUS_PREFIXO = stringPreferencesKey("onibus_prefixo")
        // Frota: tipo, prefixo, rótulo e telefone.
        val FROTA_TIPO = stringPreferencesKey("frota_tipo")
        val FROTA_PREFIXO = stringPreferencesKey("frota_prefixo")
        val FROTA_ROTULO = stringPreferencesKey("frota_rotulo")
        val FROTA_TELEFONE = stringPreferencesKey("frota_telefone")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val CONTADOR_OCORRENCIA = intPreferencesKey("contador_ocorrencia")
        // Sessão persistida do app.
        val APP_TOKEN = stringPreferencesKey("app_token")
        val APP_NOME = stringPreferencesKey("app_nome")
        val APP_EMAIL = stringPreferencesKey("app_email")
        val APP_TELEFONE = stringPreferencesKey("app_telefone")
        val APP_PERMS = stringPreferencesKey("app_perms") // CSV
    }

    /**
     * Each flow emits whenever any key in the store changes, not only its own key, because map
     * does not suppress repeated values. An absent sensitivity reads as 0.5f.
     */
    val sensitivity: Flow<Float> = context.dataStore.data.map { it[Keys.SENSITIVITY] ?: 0.5f }
    val highAccuracy: Flow<Boolean> = context.dataStore.data.map { it[Keys.HIGH_ACCURACY] ?: true }
    val uploadEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.UPLOAD_ENABLED] ?: false }
    /** Envio só com Wi‑Fi conectado. */
    val wifiOnly: Flow<Boolean> = context.dataStore.data.map { it[Keys.WIFI_ONLY] ?: true }
    /** Foto automática. */
    val cameraAuto: Flow<Boolean> = context.dataStore.data.map { it[Keys.CAMERA_AUTO] ?: false }
    /** Captura de foto em tempo real. */
    val cameraTempoReal: Flow<Boolean> = context.dataStore.data.map { it[Keys.CAMERA_TEMPO_REAL] ?: false }
    /**
     * An absent vehicle reads as "auto", while the line, prefix and fleet strings below read as an
     * empty string.
     */
    val veiculo: Flow<String> = context.dataStore.data.map { it[Keys.VEICULO] ?: "auto" }
    val onibusLinha: Flow<String> = context.dataStore.data.map { it[Keys.ONIBUS_LINHA].orEmpty() }
    val onibusPrefixo: Flow<String> = context.dataStore.data.map { it[Keys.ONIBUS_PREFIXO].orEmpty() }
    val frotaTipo: Flow<String> = context.dataStore.data.map { it[Keys.FROTA_TIPO].orEmpty() }
    val frotaPrefixo: Flow<String> = context.dataStore.data.map { it[Keys.FROTA_PREFIXO].orEmpty() }
    val frotaRotulo: Flow<String> = context.dataStore.data.map { it[Keys.FROTA_ROTULO].orEmpty() }
    val frotaTelefone: Flow<String> = context.dataStore.data.map { it[Keys.FROTA_TELEFONE].orEmpty() }

    /**
     * Each setter is a separate edit, so two consecutive setter calls produce two writes, and
     * observers can see the state between them.
     */
    suspend fun setSensitivity(value: Float) = context.dataStore.edit { it[Keys.SENSITIVITY] = value }
    suspend fun setHighAccuracy(value: Boolean) = context.dataStore.edit { it[Keys.HIGH_ACCURACY] = value }
    suspend fun setUploadEnabled(value: Boolean) = context.dataStore.edit { it[Keys.UPLOAD_ENABLED] = value }
    suspend fun setWifiOnly(value: Boolean) = context.dataStore.edit { it[Keys.WIFI_ONLY] = value }
    suspend fun setCameraAuto(value: Boolean) = context.dataStore.edit { it[Keys.CAMERA_AUTO] = value }
    suspend fun setCameraTempoReal(value: Boolean) =
        context.dataStore.edit { it[Keys.CAMERA_TEMPO_REAL] = value }
    suspend fun setVeiculo(value: String) = context.dataStore.edit { it[Keys.VEICULO] = value }
    suspend fun setOnibusLinha(value: String) = context.dataStore.edit { it[Keys.ONIBUS_LINHA] = value }
    suspend fun setOnibusPrefixo(value: String) = context.dataStore.edit { it[Keys.ONIBUS_PREFIXO] = value }

    /**
     * All four fleet keys are written in one transaction, so no stored snapshot mixes a new type
     * with an old prefix, label or phone.
     */
    suspend fun setFrota(tipo: String, prefixo: String, rotulo: String, telefone: String) =
        context.dataStore.edit {
            it[Keys.FROTA_TIPO] = tipo
            it[Keys.FROTA_PREFIXO] = prefixo
            it[Keys.FROTA_ROTULO] = rotulo
            it[Keys.FROTA_TELEFONE] = telefone
        }

    val appToken: Flow<String> = context.dataStore.data.map { it[Keys.APP_TOKEN].orEmpty() }
    val appNome: Flow<String> = context.dataStore.data.map { it[Keys.APP_NOME].orEmpty() }
    val appEmail: Flow<String> = context.dataStore.data.map { it[Keys.APP_EMAIL].orEmpty() }
    val appTelefone: Flow<String> = context.dataStore.data.map { it[Keys.APP_TELEFONE].orEmpty() }
    /**
     * Splitting a missing or empty value gives [""], which the filter drops, so the result is an
     * empty list. Empty entries are also dropped, so "a,,b" reads as [a, b]. A permission that
     * itself contains a comma comes back as separate entries.
     */
    val appPerms: Flow<List<String>> = context.dataStore.data.map {
        it[Keys.APP_PERMS].orEmpty().split(",").filter { p -> p.isNotEmpty() }
    }

    /** Guarda a sessão do app. */
    suspend fun setSessaoApp(
        token: String, nome: String, email: String, telefone: String, perms: List<String>
    ) = context.dataStore.edit {
        it[Keys.APP_TOKEN] = token
        it[Keys.APP_NOME] = nome
        it[Keys.APP_EMAIL] = email
        it[Keys.APP_TELEFONE] = telefone
        // The list is stored as one comma-joined string, for example ["x", "y"] becomes "x,y",
        // which appPerms splits back.
        it[Keys.APP_PERMS] = perms.joinToString(",")
    }

    /** Id estável do aparelho (UUID gerado uma vez e guardado). */
    suspend fun deviceId(): String {
        // This fast path only reads a snapshot, so once an id exists, later calls never write.
        val atual = context.dataStore.data.first()[Keys.DEVICE_ID]
        if (atual != null) return atual
        val novo = UUID.randomUUID().toString()
        // The edit reads the id again inside DataStore's serialized update, so two first calls at
        // once keep the one stored first.
        return context.dataStore.edit { it[Keys.DEVICE_ID] = it[Keys.DEVICE_ID] ?: novo }[Keys.DEVICE_ID]!!
    }

    /** Gera o próximo código de ocorrência local: prefixo + "_" + contador
     *  incremental com 11 dígitos. */
    suspend fun proximoCodigoOcorrencia(prefixoCategoria: String): String {
        // The count is captured from inside the edit, so each caller returns the value it wrote.
        // DataStore serializes edits, so concurrent callers get distinct numbers.
        var numero = 0
        context.dataStore.edit { prefs ->
            numero = (prefs[Keys.CONTADOR_OCORRENCIA] ?: 0) + 1
            prefs[Keys.CONTADOR_OCORRENCIA] = numero
        }
        // For example, prefix "BUR" with a stored counter of 6 becomes 7 and returns
        // "BUR_00000000007". padStart only adds zeros and never shortens the number.
        return "${prefixoCategoria}_${numero.toString().padStart(11, '0')}"
    }
}
