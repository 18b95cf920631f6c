/*
 * Uploads locally stored data from a background WorkManager job, but only while uploads are
 * enabled in preferences. Unsynced readings go in batches of up to 2000: first as segments built
 * from the batch, then as raw readings once the server rejects segments. Queued impacts and
 * pavement records follow, then old synced readings are pruned, then queued photos are sent one at
 * a time. Any exception asks WorkManager to retry until the attempt limit is reached, after which
 * the run fails.
 */
package br.com.cyrivio.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.cyrivio.data.local.dao.ComfortReadingDao
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.data.remote.ApiClient
import br.com.cyrivio.data.remote.ServerSemSegmentosException
import br.com.cyrivio.diagnostico.DiagnosticoLog
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.first

@HiltWorker
class UploadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val dao: ComfortReadingDao,
    private val prefs: AppPreferences,
    private val api: ApiClient,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Disabled uploads still count as success, so WorkManager does not reschedule the job.
        if (!prefs.uploadEnabled.first()) return Result.success()

        val deviceId = prefs.deviceId()
        return try {
            // The fallback flag lives only for this run, so the next run tries segments again.
            var readingsOnly = false
            while (true) {
                val batch = dao.getUnsynced(BATCH_SIZE)
                if (batch.isEmpty()) break
                if (readingsOnly) {
                    api.uploadReadings(deviceId, batch)
                } else {
                    try {
                        api.uploadSegments(deviceId, SegmentBuilder.build(batch))
                    } catch (e: ServerSemSegmentosException) {
                        // Servidor sem suporte a segmentos: passa a enviar leituras brutas
                        readingsOnly = true
                        api.uploadReadings(deviceId, batch)
                    }
                }
                // Rows are marked only after their upload returns, so a failed batch stays
                // unsynced and is sent again on retry.
                dao.markSynced(batch.map { it.id })
                // A batch shorter than 2000 means no rows are left; a full batch loops to fetch
                // more.
                if (batch.size < BATCH_SIZE) break
            }

            // Impactos acumulados localmente
            val impactos = ImpactQueue.pendentes(applicationContext)
            if (impactos.isNotEmpty()) {
                val veiculo = prefs.veiculo.first()
                api.uploadImpactos(deviceId, veiculo, impactos)
                // The number of entries discarded equals the number just uploaded.
                ImpactQueue.descartar(applicationContext, impactos.size)
            }

            // Registros de pavimento acumulados localmente
            val pavimento = PavimentoQueue.pendentes(applicationContext)
            if (pavimento.isNotEmpty()) {
                val veiculo = prefs.veiculo.first()
                api.uploadPavimento(deviceId, veiculo, pavimento)
                PavimentoQueue.descartar(applicationContext, pavimento.size)
            }

            dao.deleteSyncedBefore(System.currentTimeMillis() - RETENTION_MS)

            val fotosPendentes = PhotoQueue.listPending(applicationContext)
            if (fotosPendentes.isNotEmpty()) {
                DiagnosticoLog.registrar("QUEUE", "${fotosPendentes.size} foto(s) aguardando upload")
            }
            for (foto in fotosPendentes) {
                val m = foto.meta
                DiagnosticoLog.registrar("UPLOAD", "started lat=${m.lat} lon=${m.lon} origem=${m.origemOuPadrao}")
                try {
                    api.uploadPothole(deviceId, m.lat, m.lon, m.ts, foto.jpg.readBytes(), m.origemOuPadrao, m.codigo)
                    DiagnosticoLog.registrar("UPLOAD", "success")
                } catch (e: Exception) {
                    try {
                        DiagnosticoLog.registrar("UPLOAD", "failure: ${e.javaClass.simpleName} ${e.message}")
                    } catch (_: Exception) {
                    }
                    // Photos removed earlier in the loop stay removed, while this photo and the
                    // later ones remain queued for the next attempt.
                    return if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
                }
                // A photo leaves the queue only after its upload succeeds.
                PhotoQueue.remove(foto)
            }

            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so runs 0 through 4 retry and the run with count 5
            // fails.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val BATCH_SIZE = 2000
        private const val MAX_ATTEMPTS = 5
        /**
         * 180 days in milliseconds is 15,552,000,000, which needs Long arithmetic.
         */
        private const val RETENTION_MS = 180L * 24 * 60 * 60 * 1000
    }
}
