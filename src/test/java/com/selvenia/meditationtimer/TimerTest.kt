package com.selvenia.meditationtimer

import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val played = mutableListOf<DataSource>()
    private var service: ServiceController<TimerService>? = null

    @Before
    fun setUp() {
        freshSessionStore()
        TimerService.state.value = TimerState()
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    /** Hands what the screen sent with startForegroundService / startService to the service, as Android does. */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(compose.activity.application).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(TimerService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        deliver()
    }

    private fun advance(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    private fun gong(res: Int) = DataSource.toDataSource("android.resource://com.selvenia.meditationtimer/$res")

    @Test
    fun chosenMinutesIntervalAndGongStartTheService() {
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(14)
        compose.onNodeWithText("5 min").performClick()
        compose.onNodeWithText("Deep").performScrollTo().performClick()
        compose.onNodeWithText("Start").performScrollTo().performClick()
        val intent = shadowOf(compose.activity.application).peekNextStartedService()
        assertEquals(15 * 60_000L, intent.getLongExtra(TimerService.EXTRA_DURATION_MS, 0))
        assertEquals(5, intent.getIntExtra(TimerService.EXTRA_INTERVAL_MIN, 0))
        deliver()
        compose.onNodeWithText("15:00").assertExists()
        assertEquals(listOf(gong(R.raw.gong_deep)), played)
        advance(Duration.ofMinutes(5).plusSeconds(1))
        assertEquals(listOf(gong(R.raw.gong_deep), gong(R.raw.bell)), played)
    }

    @Test
    fun pauseResumeAndStopLogTheSession() {
        click("Start")
        assertEquals(Phase.Running, TimerService.state.value.phase)
        advance(Duration.ofMinutes(2))
        click("Pause")
        assertEquals(Phase.Paused, TimerService.state.value.phase)
        compose.onNodeWithText("8:00").assertExists()
        click("Resume")
        advance(Duration.ofSeconds(50))
        assertEquals(Phase.Running, TimerService.state.value.phase)
        click("Stop")
        assertEquals(Phase.Idle, TimerService.state.value.phase)
        val s = SessionStore.sessions.value.single()
        assertEquals(listOf(10, 3, 1), listOf(s.plannedMin, s.actualMin, s.pauseCount))
        assertFalse(s.completed)
        assertEquals(s.id, SessionStore.lastSessionId.value)
    }

    @Test
    fun finishedSessionIsLoggedAndOneUnder30SecondsIsNot() {
        click("Start")
        advance(Duration.ofMinutes(11))
        assertEquals(Phase.Done, TimerService.state.value.phase)
        compose.onNodeWithText("Done").assertExists()
        val s = SessionStore.sessions.value.single()
        assertTrue(s.completed)
        assertEquals(listOf(10, 10, 0), listOf(s.plannedMin, s.actualMin, s.pauseCount))
        compose.onNodeWithText("Skip").performClick()
        click("Start")
        advance(Duration.ofSeconds(20))
        click("Stop")
        assertEquals(1, SessionStore.sessions.value.size)
    }
}
