/*
 * Passes each centred list index from a flow on to onChange as a minute count.
 */
package com.selvenia.meditationtimer

import kotlinx.coroutines.flow.FlowCollector

class MinutePickerCollector(
    private val onChange: Function1<Int, Unit>
) : FlowCollector<Int> {
    // The list index is zero-based; minutes start at 1.
    override suspend fun emit(value: Int) {
        // For example, an emitted index of 9 reaches onChange as 10.
        onChange(value + 1)
    }
}
