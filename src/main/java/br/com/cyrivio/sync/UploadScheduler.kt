/*
 * Enqueues UploadWorker through WorkManager as unique work under two names, one repeating every 6
 * hours and one immediate, both requiring an unmetered network when wifiOnly is set and any
 * connection otherwise.
 */
package br.com.cyrivio.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Agenda o upload periódico e o one-shot imediato. */
object UploadScheduler {

    private const val PERIODIC_WORK = "upload_periodic"
    private const val ONESHOT_WORK = "upload_oneshot"

    private fun constraints(wifiOnly: Boolean): Constraints = Constraints.Builder()
        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .build()

    fun schedulePeriodic(context: Context, wifiOnly: Boolean) {
        // Retries back off exponentially, starting at 10 minutes.
        val request = PeriodicWorkRequestBuilder<UploadWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints(wifiOnly))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
            .build()
        // UPDATE changes an already scheduled periodic request in place instead of adding a second
        // one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request,
        )
    }

    fun uploadNow(context: Context, wifiOnly: Boolean) {
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(constraints(wifiOnly))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // REPLACE cancels a pending or running one-shot upload and enqueues this one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONESHOT_WORK, ExistingWorkPolicy.REPLACE, request,
        )
    }

    fun cancelPeriodic(context: Context) {
        // Only the periodic work is cancelled; a queued one-shot upload still runs.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
    }
}
