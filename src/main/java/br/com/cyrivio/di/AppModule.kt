/*
 * Hilt wiring in the singleton component. It provides one Room database file, its DAO and a fused
 * location client, and binds the interfaces to their implementations. Anything that injects
 * ReadingRepository or DetectionModel receives the class bound here.
 */
package br.com.cyrivio.di

import android.content.Context
import androidx.room.Room
import br.com.cyrivio.data.local.AppDatabase
import br.com.cyrivio.data.local.dao.ComfortReadingDao
import br.com.cyrivio.data.repository.ReadingRepositoryImpl
import br.com.cyrivio.domain.repository.ReadingRepository
import br.com.cyrivio.urbanvision.DetectionModel
import br.com.cyrivio.urbanvision.HeuristicPotholeModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Singleton, so every DAO and repository shares a single database instance for the file
     * cyrivio.db.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "cyrivio.db").build()

    /**
     * Unscoped, but it always comes from the singleton database, so every DAO handed out works on
     * the same database.
     */
    @Provides
    fun provideComfortReadingDao(db: AppDatabase): ComfortReadingDao = db.comfortReadingDao()

    /**
     * Singleton, so every location consumer shares one client.
     */
    @Provides
    @Singleton
    fun provideFusedLocationClient(@ApplicationContext context: Context): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
}

@Module
@InstallIn(SingletonComponent::class)
abstract class BindingsModule {

    @Binds
    abstract fun bindReadingRepository(impl: ReadingRepositoryImpl): ReadingRepository

    /** A heurística cobre BURACO e PAVIMENTO_RUIM e alimenta o contador do HUD da inspeção visual. */
    @Binds
    abstract fun bindDetectionModel(impl: HeuristicPotholeModel): DetectionModel
}
