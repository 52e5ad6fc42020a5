/*
 * Maps gong setting keys to display labels and to raw sound resources; unknown keys fall back to
 * the bowl gong.
 */
package com.selvenia.meditationtimer

val GONG_SOUNDS = listOf("bowl" to "Bowl", "deep" to "Deep", "bright" to "Bright", "bell" to "Bell", "twin" to "Twin")

fun gongRes(key: String) = when (key) {
    "bowl" -> R.raw.gong
    "deep" -> R.raw.gong_deep
    "bright" -> R.raw.gong_bright
    "bell" -> R.raw.gong_bell
    "twin" -> R.raw.gong_twin
    else -> R.raw.gong
}
