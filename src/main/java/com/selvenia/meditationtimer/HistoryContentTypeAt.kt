package com.selvenia.meditationtimer

class HistoryContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
