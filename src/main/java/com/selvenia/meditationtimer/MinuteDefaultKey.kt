package com.selvenia.meditationtimer

object MinuteDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = null
}
