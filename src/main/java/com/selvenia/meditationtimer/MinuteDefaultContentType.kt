/*
 * Stateless singleton function whose invoke discards any argument, null included, and returns
 * null.
 */
package com.selvenia.meditationtimer

object MinuteDefaultContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
