package com.selvenia.meditationtimer

object HistoryDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = null
}
