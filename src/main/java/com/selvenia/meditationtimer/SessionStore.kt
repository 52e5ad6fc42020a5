/*
 * Keeps meditation sessions as a JSON array in SharedPreferences and mirrors them into state
 * flows. When a token is stored, it also uploads unsynced sessions and merges in the server's list
 * on a background IO scope. Every read-modify-write is a load followed by persist under one lock,
 * and persist republishes the flows each time. init must run before anything else, since the other
 * methods read prefs. Network requests run outside the lock, and only the load and persist around
 * each result take it.
 */
package com.selvenia.meditationtimer

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object SessionStore {
    private const val PREFS = "sessions"
    private const val KEY_LIST = "list"
    private const val KEY_TOKEN = "sync_token"

    const val BASE_URL = "https://meditation-sync.example"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sync and refresh
     * jobs can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards prefs and each load-persist pair; without it, two writers could load the same list
     * and the later persist would drop the other's change.
     */
    private val lock = Any()
    private lateinit var prefs: SharedPreferences

    /** Logged sessions, newest first. */
    val sessions = MutableStateFlow<List<Session>>(emptyList())
    /** Number of sessions waiting to be uploaded. */
    val pendingSync = MutableStateFlow(0)
    /** ID of the most recently saved session. */
    val lastSessionId = MutableStateFlow<String?>(null)

    /**
     * Idempotent. Launches background sync + download only on the first call.
     */
    fun init(context: Context) {
        synchronized(lock) {
            // Second and later calls return here, so init starts sync and refresh only once.
            if (::prefs.isInitialized) return
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Uses publish, not persist, because the stored list is unchanged and only the flows
            // need filling.
            publish(load())
        }
        // Runs after leaving the lock; both methods only read the token under the lock and then
        // launch.
        syncPending()
        refresh()
    }

    /** Empty token = offline-only mode. */
    fun getToken(): String =
        synchronized(lock) { prefs.getString(KEY_TOKEN, "") ?: "" }

    fun setToken(value: String) {
        // trim means a token of only spaces is stored empty, which syncPending and refresh treat
        // as offline.
        synchronized(lock) { prefs.edit().putString(KEY_TOKEN, value.trim()).apply() }
        syncPending()
    }

    /** Save a session locally. Background-uploads if token is set. */
    fun record(session: Session) {
        // Appends in insertion order on disk; publish does the sorting for observers.
        synchronized(lock) { persist(load() + session) }
        syncPending()
    }

    /** Update rating/note on an existing session, mark it unsynced, then push the change up. */
    fun updateRating(id: String, rating: Int?, note: String?) {
        synchronized(lock) {
            // A blank note becomes null, so persist writes no note key. An unknown id leaves every
            // session as is but still rewrites the list.
            persist(load().map { s ->
                if (s.id == id) s.copy(rating = rating, note = note?.takeIf { it.isNotBlank() }, synced = false)
                else s
            })
        }
        syncPending()
    }

    /** POSTs every unsynced session to the server; marks each synced on success. */
    fun syncPending() {
        val token = getToken()
        if (token.isEmpty()) return
        scope.launch {
            // Snapshot taken once, so sessions recorded during the loop wait for the next
            // syncPending call.
            val pending = synchronized(lock) { load().filter { !it.synced } }
            for (s in pending) {
                // Posts one at a time without holding the lock; a failure leaves that session
                // unsynced for a later call to retry.
                val ok = postSession(s, token)
                if (ok) synchronized(lock) {
                    // Reloads instead of reusing pending, so edits made while the request was in
                    // flight are kept and only this id's flag changes.
                    persist(load().map { if (it.id == s.id) it.copy(synced = true) else it })
                }
            }
        }
    }

    /**
     * Merges the server list into the local one. Local sessions not yet uploaded are kept
     * unchanged; a missing server rating/note falls back to the local value.
     */
    fun refresh() {
        val token = getToken()
        if (token.isEmpty()) return
        scope.launch {
            // A null result means the request or parse failed, and the local list is left
            // untouched.
            val remote = fetchSessions(token) ?: return@launch
            synchronized(lock) {
                val localById = load().associateBy { it.id }
                // Starts from all local sessions, so sessions the server lacks are never removed
                // here.
                val merged = LinkedHashMap<String, Session>(localById)
                for (r in remote) {
                    val local = localById[r.id]
                    // Example: local A is unsynced with rating 4 and server A has rating 2, so A
                    // keeps 4. If local A is synced with note "x" and server A has a null note, A
                    // takes the server fields, note "x", and synced true.
                    if (local == null || local.synced) {
                        merged[r.id] = r.copy(
                            rating = r.rating ?: local?.rating,
                            note = r.note ?: local?.note,
                            synced = true,
                        )
                    }
                }
                persist(merged.values.toList())
            }
        }
    }

    // --- HTTP ---

    private fun postSession(s: Session, tok: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("$BASE_URL/v1/sessions").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $tok")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            val body = JSONObject().apply {
                put("id", s.id)
                put("startedAt", s.startedAt)
                if (s.endedAt != null) put("endedAt", s.endedAt)
                put("plannedMin", s.plannedMin)
                put("actualMin", s.actualMin)
                put("completed", s.completed)
                put("pauseCount", s.pauseCount)
                if (s.rating != null) put("rating", s.rating)
                if (s.note != null) put("note", s.note)
                if (s.intervalMin != null) put("intervalMin", s.intervalMin)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any 2xx counts as success, and any other code or thrown exception yields false.
            // finally disconnects in both cases.
            code in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun fetchSessions(tok: String): List<Session>? {
        var conn: HttpURLConnection? = null
        return try {
            // The query asks for at most 1000 sessions in one request.
            conn = URL("$BASE_URL/v1/sessions?limit=1000").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $tok")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // The early return still runs finally, so the connection is closed.
            if (conn.responseCode !in 200..299) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONObject(text).getJSONArray("sessions")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Session(
                    id = o.getString("id"),
                    startedAt = o.getString("startedAt"),
                    endedAt = if (o.isNull("endedAt")) null else o.optString("endedAt").takeIf { it.isNotEmpty() },
                    plannedMin = o.optInt("plannedMin", 0),
                    actualMin = o.optInt("actualMin", 0),
                    completed = o.optBoolean("completed", false),
                    pauseCount = o.optInt("pauseCount", 0),
                    rating = if (o.isNull("rating")) null else o.optInt("rating"),
                    note = if (o.isNull("note")) null else o.optString("note").takeIf { it.isNotEmpty() },
                    intervalMin = if (o.isNull("intervalMin")) null else o.optInt("intervalMin"),
                    synced = true,
                )
            }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    // --- Storage ---

    private fun load(): List<Session> {
        // A missing key reads as an empty array.
        val raw = prefs.getString(KEY_LIST, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Stricter than the server parse: a missing plannedMin, actualMin or completed
                // throws, and the catch then empties the whole list, not just that row.
                Session(
                    id = o.getString("id"),
                    startedAt = o.getString("startedAt"),
                    endedAt = o.optString("endedAt").takeIf { it.isNotEmpty() },
                    plannedMin = o.getInt("plannedMin"),
                    actualMin = o.getInt("actualMin"),
                    completed = o.getBoolean("completed"),
                    pauseCount = o.optInt("pauseCount", 0),
                    rating = if (o.has("rating")) o.getInt("rating") else null,
                    note = o.optString("note").takeIf { it.isNotEmpty() },
                    intervalMin = if (o.has("intervalMin")) o.getInt("intervalMin") else null,
                    synced = o.optBoolean("synced", false),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun persist(list: List<Session>) {
        val arr = JSONArray()
        for (s in list) arr.put(JSONObject().apply {
            put("id", s.id)
            put("startedAt", s.startedAt)
            if (s.endedAt != null) put("endedAt", s.endedAt)
            put("plannedMin", s.plannedMin)
            put("actualMin", s.actualMin)
            put("completed", s.completed)
            put("pauseCount", s.pauseCount)
            if (s.rating != null) put("rating", s.rating)
            if (s.note != null) put("note", s.note)
            if (s.intervalMin != null) put("intervalMin", s.intervalMin)
            put("synced", s.synced)
        })
        // apply writes to disk asynchronously, and the flows update right after without waiting.
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
        publish(list)
    }

    private fun publish(list: List<Session>) {
        // Sorts by the startedAt string's lexical order, not a parsed time.
        sessions.value = list.sortedByDescending { it.startedAt }
        // Counts every unsynced session, which while no token is set means every session recorded
        // or edited since.
        pendingSync.value = list.count { !it.synced }
    }
}
