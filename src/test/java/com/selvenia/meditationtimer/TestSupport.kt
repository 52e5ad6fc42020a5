package com.selvenia.meditationtimer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import stubs.Server

/** Tokens that the stand-in server accepts. */
const val SYNC_TOKEN = "sync-token"
const val VIDEO_TOKEN = "video-token"

/** The stand-in server (stubs/Server.java), started once for the whole run. */
val server by lazy {
    Server.start(443, setOf(SYNC_TOKEN, VIDEO_TOKEN), File("stubs/videos"), File("target/stub.p12"))
}

/** SessionStore is a process-wide object: point it at this test's fresh SharedPreferences. */
fun freshSessionStore(token: String = ""): Context {
    val context = ApplicationProvider.getApplicationContext<Context>()
    SessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SessionStore, null)
    SessionStore.lastSessionId.value = null
    context.getSharedPreferences("sessions", Context.MODE_PRIVATE).edit().clear().putString("sync_token", token).commit()
    SessionStore.init(context)
    return context
}

/** Runs the main looper until the condition holds (background work runs on Dispatchers.IO). */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    assertTrue(what, condition())
}
