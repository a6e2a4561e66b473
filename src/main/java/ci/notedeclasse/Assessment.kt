/*
 * Holds one assessment of a subject and rejects invalid values when constructed, throwing
 * IllegalArgumentException.
 */
package ci.notedeclasse

import java.time.LocalDate

data class Assessment(
    val id: String,
    val subjectId: String,
    val title: String,
    val date: LocalDate,
    val trimester: Int,
    val coefficient: Double,
    val score: Double? = null
) {
    init {
        require(trimester in 1..3)
        require(coefficient.isFinite() && coefficient > 0.0)
        // A null score means not yet graded; NaN and infinite scores fail the isFinite check.
        require(score == null || (score.isFinite() && score in 0.0..20.0))
        require(title.isNotBlank())
    }
}
