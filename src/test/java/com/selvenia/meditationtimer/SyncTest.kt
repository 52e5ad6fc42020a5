package com.selvenia.meditationtimer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Before
    fun setUp() {
        server
    }

    private fun session(rating: Int? = null) =
        Session(UUID.randomUUID().toString(), "2026-12-10T07:00:00Z", null, 10, 10, true, 0, rating)

    /** A request to the stand-in as another device of the same user would make it. */
    private fun call(method: String, token: String, body: String? = null): String {
        val conn = URL("${SessionStore.BASE_URL}/v1/sessions?limit=1000").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, conn.responseCode)
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun recordedSessionIsUploaded() {
        freshSessionStore(SYNC_TOKEN)
        val s = session()
        SessionStore.record(s)
        waitUntil("uploaded") { SessionStore.pendingSync.value == 0 }
        assertTrue(SessionStore.sessions.value.single().synced)
        assertTrue(call("GET", SYNC_TOKEN).contains(s.id))
    }

    @Test
    fun refreshBringsSessionsFromElsewhereAndKeepsUnsyncedEdits() {
        val context = freshSessionStore()
        val local = session(rating = 2)
        SessionStore.record(local)
        val remote = session()
        for ((s, rating) in listOf(remote to 4, local to 5)) {
            call("POST", SYNC_TOKEN, JSONObject().put("id", s.id).put("startedAt", s.startedAt).put("plannedMin", 10)
                .put("actualMin", 10).put("completed", true).put("rating", rating)
                .put("endedAt", JSONObject.NULL).put("note", JSONObject.NULL).toString())
        }
        // The token is stored without setToken, so that only refresh talks to the server.
        context.getSharedPreferences("sessions", Context.MODE_PRIVATE).edit().putString("sync_token", SYNC_TOKEN).commit()
        SessionStore.refresh()
        waitUntil("merged") { SessionStore.sessions.value.any { it.id == remote.id } }
        val byId = SessionStore.sessions.value.associateBy { it.id }
        assertEquals(4, byId.getValue(remote.id).rating)
        assertTrue(byId.getValue(remote.id).synced)
        // JSON nulls are missing values, not the text "null".
        assertEquals(listOf(null, null), listOf(byId.getValue(remote.id).endedAt, byId.getValue(remote.id).note))
        assertEquals(2, byId.getValue(local.id).rating)
        assertFalse(byId.getValue(local.id).synced)
    }

    @Test
    fun refusedOrBlankTokenLeavesSessionsPending() {
        for (token in listOf("refused-token", "")) {
            freshSessionStore(token)
            SessionStore.record(session())
            Thread.sleep(1_000)
            assertEquals(1, SessionStore.pendingSync.value)
        }
    }
}
