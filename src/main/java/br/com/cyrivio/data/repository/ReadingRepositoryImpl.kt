/*
 * Adapts ComfortReadingDao to the ReadingRepository interface by converting domain readings to
 * entities on insert and converting entities back to domain models inside each returned Flow, so
 * callers only see domain types; counting and deleting pass straight to the DAO.
 */
package br.com.cyrivio.data.repository

import br.com.cyrivio.data.local.dao.ComfortReadingDao
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.domain.repository.ReadingRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ReadingRepositoryImpl @Inject constructor(
    private val dao: ComfortReadingDao
) : ReadingRepository {

    override suspend fun insert(reading: ComfortReading) {
        dao.insert(ComfortReadingEntity.fromDomain(reading))
    }

    override fun getAllReadings(): Flow<List<ComfortReading>> =
        dao.getAllReadings(100000).map { entities -> entities.map { it.toDomain() } }

    override fun getReadingsByDate(startMs: Long, endMs: Long): Flow<List<ComfortReading>> =
        dao.getReadingsByDate(startMs, endMs).map { entities -> entities.map { it.toDomain() } }

    override suspend fun deleteAll() {
        dao.deleteAll()
    }

    override suspend fun countAll(): Int = dao.countAll()
}
