package com.selvenia.meditationtimer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFD4AF37)
val Dim = Color(0x80FFFFFF)

private val TABS = listOf("Timer", "History", "Videos", "Docs")

@Composable
fun MeditationApp(linkToken: MutableState<String?>) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Gold)) {
        Surface(Modifier.fillMaxSize()) {
            var tab by rememberSaveable { mutableIntStateOf(0) }
            Column {
                TabRow(selectedTabIndex = tab) {
                    TABS.forEachIndexed { i, title ->
                        Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                    }
                }
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        0 -> TimerScreen()
                        1 -> HistoryScreen()
                        2 -> VideosScreen()
                        else -> DocsScreen()
                    }
                }
            }
            // TimerService sets lastSessionId when it logs a session: ask for its rating.
            val lastId by SessionStore.lastSessionId.collectAsState()
            lastId?.let { id ->
                RatingDialog(null, null, onDone = { SessionStore.lastSessionId.value = null }) { rating, note ->
                    SessionStore.updateRating(id, rating, note)
                }
            }
            linkToken.value?.let { TokenDialog(it) { linkToken.value = null } }
        }
    }
}
