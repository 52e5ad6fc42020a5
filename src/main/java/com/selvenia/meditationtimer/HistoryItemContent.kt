/*
 * Draws one history row per list index: it looks up the session at that index, shows it with
 * SessionRow and puts a faint divider beneath it.
 */
package com.selvenia.meditationtimer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class HistoryItemContent(
    private val items: List<Session>,
    private val onEditSession: Function1<Session, Unit>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val session: Session = items[index]
        // The edit lambda captures this row's session value, so a tap edits the entry shown rather
        // than whatever later sits at the index.
        SessionRow(session, { onEditSession(session) })
        HorizontalDivider(
            color = Color.White.copy(alpha = 0.06f)
        )
    }
}
