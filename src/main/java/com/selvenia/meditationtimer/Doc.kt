/*
 * Holds a title, a subtitle and an asset name together as one immutable value.
 */
package com.selvenia.meditationtimer

data class Doc(val title: String, val subtitle: String, val asset: String)
