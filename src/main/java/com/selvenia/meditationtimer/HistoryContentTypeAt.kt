/*
 * Turns a content-type function over items into one over list indices by looking each index up in
 * the list.
 */
package com.selvenia.meditationtimer

class HistoryContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
