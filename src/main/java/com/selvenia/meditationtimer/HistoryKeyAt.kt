package com.selvenia.meditationtimer

class HistoryKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
