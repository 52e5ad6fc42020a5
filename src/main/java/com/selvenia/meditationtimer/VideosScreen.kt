package com.selvenia.meditationtimer

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VideosScreen() {
    val context = LocalContext.current
    val videos by VideoStore.videos.collectAsState()
    val downloaded by VideoStore.downloaded.collectAsState()
    val progress by VideoStore.progress.collectAsState()
    val loading by VideoStore.loading.collectAsState()
    val error by VideoStore.error.collectAsState()
    var playing by remember { mutableStateOf<Video?>(null) }
    LaunchedEffect(Unit) { VideoStore.refresh(context) }

    playing?.let {
        VideoPlayer(it) { playing = null }
        return
    }
    Column(Modifier.fillMaxSize()) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            items(videos, key = { it.id }) { v ->
                VideoRow(v, v.file in downloaded, progress[v.file]) { playing = v }
            }
        }
    }
}

@Composable
private fun VideoRow(v: Video, isDownloaded: Boolean, percent: Int?, onPlay: () -> Unit) {
    val context = LocalContext.current
    val thumb by produceState<Bitmap?>(null, v) {
        value = withContext(Dispatchers.IO) { VideoStore.thumbnail(context, v) }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(96.dp, 54.dp).background(Color.White.copy(alpha = 0.06f))) {
            thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(v.title)
            val details = listOfNotNull(
                v.channel,
                v.durationSec?.let { "%d:%02d".format(it / 60, it % 60) },
                Formatter.formatShortFileSize(context, v.sizeBytes)
            )
            Text(details.joinToString(" · "), color = Dim, fontSize = 12.sp)
        }
        TextButton(onPlay) { Text("Play") }
        when {
            percent != null -> Text("$percent%", color = Gold)
            isDownloaded -> TextButton({ VideoStore.delete(context, v) }) { Text("Delete") }
            else -> TextButton({ VideoStore.download(context, v) }) { Text("Download") }
        }
    }
}

@Composable
private fun VideoPlayer(v: Video, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    Column {
        TextButton(onClose) { Text("Close") }
        AndroidView({ ctx ->
            VideoView(ctx).apply {
                val local = VideoStore.localFile(ctx, v)
                if (local != null) {
                    setVideoURI(Uri.fromFile(local))
                } else {
                    setVideoURI(Uri.parse(VideoStore.streamUrl(v)), mapOf("Authorization" to "Bearer ${SessionStore.getToken()}"))
                }
                setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                start()
            }
        }, Modifier.fillMaxWidth())
    }
}
