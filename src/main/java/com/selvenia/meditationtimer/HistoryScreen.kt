package com.selvenia.meditationtimer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val START_FORMAT = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm")

@Composable
fun HistoryScreen() {
    val sessions by SessionStore.sessions.collectAsState()
    val pending by SessionStore.pendingSync.collectAsState()
    var editing by remember { mutableStateOf<Session?>(null) }
    var editingToken by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { SessionStore.refresh() }

    Column {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("History", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (pending > 0) Text("$pending to sync", color = Dim)
            TextButton({ editingToken = true }) { Text("Token") }
        }
        LazyColumn {
            items(
                sessions.size,
                HistoryKeyAt({ (it as Session).id }, sessions),
                HistoryContentTypeAt(HistoryDefaultContentType, sessions)
            ) { HistoryItemContent(sessions) { editing = it }(this, it) }
        }
    }
    editing?.let { s ->
        RatingDialog(s.rating, s.note, onDone = { editing = null }) { rating, note ->
            SessionStore.updateRating(s.id, rating, note)
        }
    }
    if (editingToken) TokenDialog { editingToken = false }
}

@Composable
fun SessionRow(session: Session, onClick: () -> Unit) {
    val started = runCatching { START_FORMAT.format(Instant.parse(session.startedAt).atZone(ZoneId.systemDefault())) }
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row {
            Text(started.getOrDefault(session.startedAt), Modifier.weight(1f))
            if (!session.synced) Text("not synced", color = Dim, fontSize = 12.sp)
        }
        Text("${session.actualMin} / ${session.plannedMin} min · ${session.completionPct}%", color = Gold)
        session.rating?.let { Text("★".repeat(it) + "☆".repeat(5 - it), color = Gold) }
        session.note?.let { Text(it, color = Dim) }
    }
}

/** Asks for a rating (1-5) and an optional note; Save hands them to onSave, both buttons end with onDone. */
@Composable
fun RatingDialog(rating: Int?, note: String?, onDone: () -> Unit, onSave: (Int, String) -> Unit) {
    var stars by remember { mutableStateOf(rating) }
    var text by remember { mutableStateOf(note ?: "") }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("How was this session?") },
        text = {
            Column {
                Row {
                    for (n in 1..5) {
                        TextButton({ stars = n }) { Text(if (n <= (stars ?: 0)) "★" else "☆", color = Gold, fontSize = 28.sp) }
                    }
                }
                OutlinedTextField(text, { text = it }, label = { Text("Note") })
            }
        },
        confirmButton = {
            TextButton({
                onSave(stars ?: return@TextButton, text)
                onDone()
            }, enabled = stars != null) { Text("Save") }
        },
        dismissButton = { TextButton(onDone) { Text("Skip") } }
    )
}

@Composable
fun TokenDialog(initial: String = SessionStore.getToken(), onDone: () -> Unit) {
    var token by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Sync token") },
        text = { OutlinedTextField(token, { token = it }, label = { Text("Blank = offline only") }, singleLine = true) },
        confirmButton = {
            TextButton({
                SessionStore.setToken(token)
                SessionStore.refresh()
                onDone()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onDone) { Text("Cancel") } }
    )
}
