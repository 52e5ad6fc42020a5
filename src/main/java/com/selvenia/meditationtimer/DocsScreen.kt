package com.selvenia.meditationtimer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

/** The documents shipped in src/main/assets. */
private val DOCS = listOf(
    Doc("Getting started", "Setting and running a session", "getting-started.txt"),
    Doc("Breathing", "A short breathing practice (PDF)", "breathing.pdf"),
)

@Composable
fun DocsScreen() {
    val context = LocalContext.current
    LazyColumn {
        items(DOCS) { doc ->
            Column(Modifier.fillMaxWidth().clickable { openDoc(context, doc) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(doc.title)
                Text(doc.subtitle, color = Dim, fontSize = 13.sp)
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
        }
    }
}

/** Copies the asset to cacheDir/docs and hands it to a viewer through the FileProvider. */
private fun openDoc(context: Context, doc: Doc) {
    val file = File(context.cacheDir, "docs/${doc.asset}").apply { parentFile?.mkdirs() }
    context.assets.open(doc.asset).use { input -> file.outputStream().use { input.copyTo(it) } }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No app can open ${doc.title}", Toast.LENGTH_SHORT).show()
    }
}
