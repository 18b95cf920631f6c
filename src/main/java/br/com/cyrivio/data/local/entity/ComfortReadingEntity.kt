package br.com.cyrivio.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading

/**
 * Linha da tabela de leituras. [synced] passa a true quando o UploadWorker envia a leitura.
 */
@Entity(tableName = "comfort_readings")
data class ComfortReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMs: Float,
    val comfortScore: Int,
    val confidenceScore: Float,
    val comfortLevelName: String,
    val verticalRms: Float,
    val horizontalRms: Float,
    val sampleCount: Int,
    val synced: Boolean = false,
) {
    /**
     * ComfortLevel.valueOf throws IllegalArgumentException for a name that matches no constant, so
     * stored names must stay in step with the enum.
     */
    fun toDomain(): ComfortReading = ComfortReading(
        timestamp = timestamp,
        latitude = latitude,
        longitude = longitude,
        speedMs = speedMs,
        score = comfortScore,
        confidence = confidenceScore,
        comfortLevel = ComfortLevel.valueOf(comfortLevelName),
        verticalRms = verticalRms,
        horizontalRms = horizontalRms,
        sampleCount = sampleCount,
        id = id,
    )

    companion object {
        // id is copied through, so a domain reading with id 0 becomes a row that gets a fresh key
        // on insert.
        fun fromDomain(r: ComfortReading) = ComfortReadingEntity(
            id = r.id,
            timestamp = r.timestamp,
            latitude = r.latitude,
            longitude = r.longitude,
            speedMs = r.speedMs,
            comfortScore = r.score,
            confidenceScore = r.confidence,
            comfortLevelName = r.comfortLevel.name,
            verticalRms = r.verticalRms,
            horizontalRms = r.horizontalRms,
            sampleCount = r.sampleCount,
        )
    }
}
