/*
 * Room queries over the comfort_readings table. They insert readings, stream recent or
 * date-bounded lists, count and clear the table, and run the sync cycle: fetch unsent rows, mark
 * them sent, and prune old sent ones.
 */
package br.com.cyrivio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ComfortReadingDao {
    @Insert
    suspend fun insert(reading: ComfortReadingEntity)

    /** As mais recentes primeiro. */
    @Query("SELECT * FROM comfort_readings ORDER BY timestamp DESC LIMIT :limit")
    fun getAllReadings(limit: Int): Flow<List<ComfortReadingEntity>>

    /** Leituras com timestamp em [startMs, endMs], em ordem cronológica. */
    @Query("SELECT * FROM comfort_readings WHERE timestamp BETWEEN :startMs AND :endMs ORDER BY timestamp")
    fun getReadingsByDate(startMs: Long, endMs: Long): Flow<List<ComfortReadingEntity>>

    @Query("DELETE FROM comfort_readings")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM comfort_readings")
    suspend fun countAll(): Int

    /** As mais antigas ainda não enviadas. */
    @Query("SELECT * FROM comfort_readings WHERE synced = 0 ORDER BY timestamp LIMIT :limit")
    suspend fun getUnsynced(limit: Int): List<ComfortReadingEntity>

    /**
     * Only rows whose id is in the list change. Ids that are absent from the table are skipped
     * without error.
     */
    @Query("UPDATE comfort_readings SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /** Apaga só leituras já enviadas, anteriores ao corte. */
    @Query("DELETE FROM comfort_readings WHERE synced = 1 AND timestamp < :cutoffMs")
    suspend fun deleteSyncedBefore(cutoffMs: Long)
}
