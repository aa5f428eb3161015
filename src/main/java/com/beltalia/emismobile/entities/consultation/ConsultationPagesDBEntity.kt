package com.beltalia.emismobile.entities.consultation

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import com.beltalia.emismobile.entities.LocalConsultation

/**
 * Each row belongs to a LocalConsultation row. Deleting that consultation cascades to its
 * pages. The index on localConsultationId serves the cascade and lookups by consultation.
 */
@Entity(tableName = "ConsultationPagesTbl", foreignKeys = [ForeignKey(
    entity = LocalConsultation::class,
    parentColumns = ["localConsultationId"],
    childColumns = ["localConsultationId"],
    onDelete = ForeignKey.CASCADE
)], indices = [Index(value = ["localConsultationId"])]) class ConsultationPagesDBEntity(
    @PrimaryKey(autoGenerate = true) var consultationPagesId: Int? = null,
    var localConsultationId: Int? = null,
    var consultationPagesJson: String? = null
) {
    /**
     * The generated id is compared too. An unsaved entity with a null id is therefore not equal to
     * one with the same content and an assigned id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConsultationPagesDBEntity) return false

        if (consultationPagesId != other.consultationPagesId) return false
        if (localConsultationId != other.localConsultationId) return false
        if (consultationPagesJson != other.consultationPagesJson) return false

        return true
    }

    override fun hashCode(): Int {
        // Nulls count as 0. For example, id 1, consultation 2 and no text give 31*(31*1+2)+0 =
        // 1023.
        var result = consultationPagesId ?: 0
        result = 31 * result + (localConsultationId ?: 0)
        result = 31 * result + (consultationPagesJson?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ConsultationPagesDBEntity(consultationPagesId=$consultationPagesId, localConsultationId=$localConsultationId, consultationPagesJson=$consultationPagesJson)"
    }
}
