/*
 * Animates the picker list to the row for a given minute, running as a suspend block that is
 * handed a coroutine scope.
 */
package com.selvenia.meditationtimer

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class MinutePickerScroll(
    private val listState: LazyListState,
    private val minutes: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Minute 1 sits at index 0, so a value of 10 scrolls to item 9.
        listState.animateScrollToItem(minutes - 1)
    }
}
