/*
 * Holds one video's metadata; channel, duration and thumbnail may be absent.
 */
package com.selvenia.meditationtimer

data class Video(
    val id: String,
    val title: String,
    val channel: String?,
    val durationSec: Int?,
    val sizeBytes: Long,
    val file: String,
    val thumb: String?,
)
