package com.selvenia.meditationtimer

private data class Doc(val title: String, val subtitle: String, val asset: String)
