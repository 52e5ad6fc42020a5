package com.selvenia.meditationtimer

object MinuteDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
