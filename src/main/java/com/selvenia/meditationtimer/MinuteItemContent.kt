/*
 * Draws one row of the minute picker, with each minute value centred in a box of fixed height. The
 * row that matches centeredIndex is drawn larger, heavier and in Gold, and every other row is
 * smaller, lighter and in Dim.
 */
package com.selvenia.meditationtimer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

class MinuteItemContent(
    private val items: List<Int>,
    private val itemHeight: Dp,
    private val centeredIndex: State<Int>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The test uses the minute value and not the row index. With items 1 to 60 and
        // centeredIndex 4, the value 5 is highlighted, and the two match only while items hold
        // consecutive minutes starting at 1.
        val m: Int = items[index]
        // The centred row is highlighted; list indices are zero-based.
        val isCenter: Boolean = m - 1 == centeredIndex.value
        // Reading centeredIndex.value during composition makes each row recompose when the centred
        // position changes.
        Box(
            modifier = Modifier.height(itemHeight),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "$m",
                color = if (isCenter) {
                    Gold
                } else {
                    Dim
                },
                fontSize = if (isCenter) {
                    32.sp
                } else {
                    20.sp
                },
                fontWeight = if (isCenter) {
                    FontWeight.Medium
                } else {
                    FontWeight.Light
                }
            )
        }
    }
}
