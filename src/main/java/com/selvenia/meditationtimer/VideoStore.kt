/*
 * Keeps the video catalog, the set of files already on the device and per-file download
 * percentages in state flows that callers can observe. refresh rescans the local folder and then
 * fetches the catalog on a background scope, using the bearer token from SessionStore. download
 * streams a file into a ".part" sibling while publishing percentages, then renames it and rescans
 * the folder. Every catalog name goes through inside before it touches disk, so names that resolve
 * outside their folder are refused. thumbnail runs its network fetch and decode on the caller's
 * thread.
 */
package com.selvenia.meditationtimer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

// Process-wide holder of the remote video catalog, which files are on this
// device, and live download progress.
object VideoStore {
    /**
     * Replaced whole on each successful fetch; after a failed fetch the previous list stays.
     */
    val videos = MutableStateFlow<List<Video>>(emptyList())

    // Case-sensitive filenames present locally.
    val downloaded = MutableStateFlow<Set<String>>(emptySet())

    // file -> percent in flight.
    val progress = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * True from the start of a fetch until its coroutine ends, whether it succeeds or fails.
     */
    val loading = MutableStateFlow(false)

    /**
     * Last user-facing message, set by both refresh and download; refresh clears it only when it
     * actually starts a fetch.
     */
    val error = MutableStateFlow<String?>(null)

    /**
     * SupervisorJob keeps one failed download or fetch from cancelling the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun streamUrl(v: Video): String = fileUrl(v.file)

    /**
     * Uri.encode percent-encodes the whole name, so a slash or space stays inside one path
     * segment.
     */
    private fun fileUrl(name: String): String =
        "https://meditation.example/v1/videos/${Uri.encode(name)}"

    // Prefers app-specific external storage, falling back to internal storage.
    private fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "videos")
            .also { it.mkdirs() }

    // Resolves a catalog file name inside the given folder, or null if it leads elsewhere.
    private fun inside(base: File, name: String): File? = try {
        // The trailing separator rule also rejects names that resolve to the folder itself, such
        // as "" or ".". Example: "../x.mp4" resolves beside the videos folder, lacks the prefix
        // and yields null.
        val root = base.canonicalFile
        File(root, name).canonicalFile
            .takeIf { it.path.startsWith(root.path + File.separator) }
    } catch (_: IOException) {
        // A failure to canonicalize counts as a rejected name.
        null
    }

    /**
     * A zero-length file counts as absent.
     */
    fun localFile(context: Context, v: Video): File? =
        inside(dir(context), v.file)?.takeIf { it.isFile && it.length() > 0 }

    fun refreshLocal(context: Context) {
        // Skips ".part" files so downloads still in flight are not listed; an unreadable folder
        // yields an empty set.
        downloaded.value = dir(context).listFiles()
            ?.filter { it.isFile && it.length() > 0 && !it.name.endsWith(".part") }
            ?.map { it.name }
            ?.toSet()
            ?: emptySet()
    }

    fun refresh(context: Context) {
        refreshLocal(context)
        val token = SessionStore.getToken()
        // Without a token the local rescan above still happens, but no fetch starts.
        if (token.isEmpty()) {
            error.value = "Set the sync token (History → Token) to load videos"
            return
        }
        loading.value = true
        error.value = null
        scope.launch {
            var conn: HttpURLConnection? = null
            try {
                conn = URL("https://meditation.example/v1/videos")
                    .openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                val code = conn.responseCode
                if (code !in 200..299) {
                    error.value = if (code == HttpURLConnection.HTTP_UNAUTHORIZED) "Token rejected by server"
                    else "Server error $code"
                    return@launch
                }
                val body = conn.inputStream.bufferedReader().readText()
                val arr = JSONObject(body).getJSONArray("videos")
                // A missing "id" or "file" throws, so the whole new list is dropped and the catch
                // reports it.
                videos.value = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Video(
                        id = o.getString("id"),
                        title = o.str("title") ?: o.getString("file"),
                        channel = o.str("channel"),
                        durationSec = if (o.isNull("durationSec")) null
                        else o.optInt("durationSec"),
                        sizeBytes = o.optLong("sizeBytes", 0),
                        file = o.getString("file"),
                        thumb = o.str("thumb"),
                    )
                }
            } catch (e: Exception) {
                error.value = "Could not load videos: ${e.message}"
            } finally {
                conn?.disconnect()
                loading.value = false
            }
        }
    }

    fun download(context: Context, v: Video) {
        val token = SessionStore.getToken()
        // A key in progress marks a running download for that file, so a repeat call is ignored
        // until the finally block removes it.
        if (token.isEmpty() || progress.value.containsKey(v.file)) return
        // Set before launching so a second call right away is already refused.
        progress.update { it + (v.file to 0) }

        scope.launch {
            val target = inside(dir(context), v.file)
            val tmp = inside(dir(context), "${v.file}.part")
            if (target == null || tmp == null) {
                error.value = "Download failed: invalid file name"
                progress.update { it - v.file }
                return@launch
            }
            var conn: HttpURLConnection? = null
            try {
                conn = URL(streamUrl(v)).openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                if (conn.responseCode !in 200..299)
                    // This resolves to Kotlin's error function, not the error flow; the
                    // IllegalStateException it throws lands in the catch below.
                    error("HTTP ${conn.responseCode}")
                // Falls back to the catalog size; if both are 0, every percentage is 0.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: v.sizeBytes

                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Example: 32,768 of 1,000,000 bytes gives 3276800 / 1000000 = 3;
                            // coerceIn caps at 100 if more arrives than expected.
                            val pct = if (total > 0)
                                (done * 100 / total).toInt().coerceIn(0, 100) else 0
                            // Emits only when the whole percent changes, not on every 64 KiB
                            // chunk.
                            if (pct != lastPct) {
                                progress.update { it + (v.file to pct) }
                                lastPct = pct
                            }
                        }
                    }
                }
                // The rename happens only after the stream ends, so the final name never refers to
                // a half-written file.
                if (!tmp.renameTo(target))
                    error("could not finalise file")
            } catch (e: Exception) {
                tmp.delete()
                error.value = "Download failed: ${e.message}"
            } finally {
                conn?.disconnect()
                // Runs on success and failure alike, reopening the guard and listing the new file.
                progress.update { it - v.file }
                refreshLocal(context)
            }
        }
    }

    fun delete(context: Context, v: Video) {
        // A rejected name deletes nothing, but the folder is still rescanned.
        inside(dir(context), v.file)?.delete()
        refreshLocal(context)
    }

    fun thumbnail(context: Context, v: Video): Bitmap? {
        val thumb = v.thumb ?: return null
        val cache = File(context.cacheDir, "thumbs").also { it.mkdirs() }
        val f = inside(cache, thumb) ?: return null
        // The thumbnail is fetched only when no non-empty cached copy exists.
        if (!f.isFile || f.length() == 0L) {
            val token = SessionStore.getToken()
            if (token.isEmpty()) return null
            var conn: HttpURLConnection? = null
            try {
                conn = URL(fileUrl(thumb)).openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                // A non-2xx reply returns null before anything is written.
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.use { input ->
                    f.outputStream().use { out -> input.copyTo(out) }
                }
            } catch (_: Exception) {
                // Removing the partial file lets the next call fetch it again.
                f.delete()
                return null
            } finally {
                conn?.disconnect()
            }
        }
        return try {
            // inSampleSize 4 decodes at a quarter of the width and height; decodeFile yields null
            // for data it cannot decode.
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 4 })
        } catch (_: Exception) { null }
    }

    // Null for missing, JSON null or empty values.
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
}
