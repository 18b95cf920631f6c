/*
 * Room database at schema version 1, with the readings table as its only entity; Room implements
 * the DAO accessor.
 */
package br.com.cyrivio.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import br.com.cyrivio.data.local.dao.ComfortReadingDao
import br.com.cyrivio.data.local.entity.ComfortReadingEntity

@Database(entities = [ComfortReadingEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun comfortReadingDao(): ComfortReadingDao
}
