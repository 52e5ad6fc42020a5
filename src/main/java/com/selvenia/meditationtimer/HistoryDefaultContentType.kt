/*
 * Stateless singleton function that ignores its argument and always returns null.
 */
package com.selvenia.meditationtimer

object HistoryDefaultContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
