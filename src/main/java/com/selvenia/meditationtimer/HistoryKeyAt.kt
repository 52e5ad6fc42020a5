/*
 * Turns a key function over items into one over list indices.
 */
package com.selvenia.meditationtimer

class HistoryKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
