/*
 * Immutable timer snapshot: phase plus total and remaining milliseconds.
 */
package com.selvenia.meditationtimer

data class TimerState(
    val phase: Phase = Phase.Idle,
    val totalMs: Long = 0L,
    val remainingMs: Long = 0L,
)
