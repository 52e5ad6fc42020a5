/*
 * Names the four states a timer can be in: idle, running, paused and done.
 */
package com.selvenia.meditationtimer

enum class Phase {
    Idle,
    Running,
    Paused,
    Done,
}
