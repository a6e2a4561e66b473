/*
 * Supplies fixed sample data: a student, class and school, four subjects, and eight
 * first-trimester assessments whose dates are computed relative to the current day.
 */
package ci.notedeclasse

import java.time.LocalDate

object DemoSchool {
    const val student = "Aïcha Koné"
    const val matricule = "DEMO-2026-001"
    const val classroom = "4e A"
    const val name = "Collège des Horizons"

    /**
     * These subject ids are the values that the assessments below use as subjectId.
     */
    val subjects = listOf(
        Subject("math", "Mathématiques", 4.0),
        Subject("fr", "Français", 3.0),
        Subject("svt", "SVT", 2.0),
        Subject("eng", "Anglais", 2.0)
    )

    fun assessments(): List<Assessment> {
        // Dates are recomputed on each call, so results shift from day to day; six assessments
        // fall in the past with scores and two fall ahead without one.
        val today = LocalDate.now()
        return listOf(
            Assessment("1", "math", "Calcul numérique", today.minusDays(24), 1, 1.0, 11.0),
            Assessment("2", "fr", "Expression écrite", today.minusDays(20), 1, 2.0, 13.0),
            Assessment("3", "svt", "Le corps humain", today.minusDays(17), 1, 1.0, 14.0),
            Assessment("4", "eng", "Reading comprehension", today.minusDays(14), 1, 1.0, 15.0),
            Assessment("5", "math", "Équations", today.minusDays(7), 1, 2.0, 16.0),
            Assessment("6", "fr", "Grammaire", today.minusDays(3), 1, 1.0, 15.0),
            Assessment("7", "math", "Géométrie dans le plan", today.plusDays(3), 1, 2.0),
            Assessment("8", "svt", "La nutrition", today.plusDays(6), 1, 1.0)
        )
    }
}
