package com.selvenia.meditationtimer

object HistoryDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
