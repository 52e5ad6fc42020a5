package com.selvenia.meditationtimer

// Une session de méditation.
data class Session(
    val id: String,
    val startedAt: String,
    val endedAt: String?,
    val plannedMin: Int,     // durée prévue
    val actualMin: Int,      // durée réelle
    val completed: Boolean,
    val pauseCount: Int,
    val rating: Int? = null, // null tant que non noté
    val note: String? = null,
    val intervalMin: Int? = null,
    val synced: Boolean = false
) {
    // Pourcentage accompli de la durée prévue, plafonné à 100.
    val completionPct: Int
        get() = if (plannedMin > 0) {
            (actualMin * 100f / plannedMin).let { Math.round(it).coerceAtMost(100) }
        } else {
            // A zero or negative planned duration gives 0; otherwise float division by zero would
            // round any positive actualMin to 100.
            0
        }
}
