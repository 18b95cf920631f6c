/*
 * Interface that hides the DAO from the rest of the app. getAllReadings takes no limit, so any cap
 * is left to the implementation.
 */
package br.com.cyrivio.domain.repository

import br.com.cyrivio.domain.model.ComfortReading
import kotlinx.coroutines.flow.Flow

/** Acesso às leituras de conforto gravadas. */
interface ReadingRepository {
    suspend fun insert(reading: ComfortReading)
    fun getAllReadings(): Flow<List<ComfortReading>>
    fun getReadingsByDate(startMs: Long, endMs: Long): Flow<List<ComfortReading>>
    suspend fun deleteAll()
    suspend fun countAll(): Int
}
