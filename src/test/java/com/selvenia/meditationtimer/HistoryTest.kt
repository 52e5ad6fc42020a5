package com.selvenia.meditationtimer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        freshSessionStore()
    }

    private fun session(id: String, startedAt: String, planned: Int, actual: Int) =
        Session(id, startedAt, null, planned, actual, actual >= planned, 0, synced = true)

    private fun rateAndSave(star: Int, note: String) {
        compose.onAllNodesWithText("☆")[star - 1].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(note)
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun listsSessionsNewestFirstAndEditsTheirRating() {
        SessionStore.record(session("a", "2026-12-01T07:00:00Z", 20, 20))
        SessionStore.record(session("b", "2026-12-02T07:00:00Z", 10, 5))
        compose.onNodeWithText("History").performClick()
        val rows = compose.onAllNodes(hasText(" min · ", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].single().text }
        assertEquals(listOf("5 / 10 min · 50%", "20 / 20 min · 100%"), rows)
        compose.onNodeWithText("20 / 20 min · 100%").performClick()
        rateAndSave(3, "calm")
        val a = SessionStore.sessions.value.single { it.id == "a" }
        assertEquals(listOf(3, "calm", false), listOf(a.rating, a.note, a.synced))
        compose.onNodeWithText("★★★☆☆").assertExists()
        compose.onNodeWithText("1 to sync").assertExists()
    }

    @Test
    fun asksForARatingWhenASessionEnds() {
        SessionStore.record(session("c", "2026-12-03T07:00:00Z", 10, 10))
        SessionStore.lastSessionId.value = "c"
        rateAndSave(5, "deep")
        val c = SessionStore.sessions.value.single()
        assertEquals(listOf(5, "deep", false), listOf(c.rating, c.note, c.synced))
        compose.onNodeWithText("Save").assertDoesNotExist()
    }

    @Test
    fun tokenDialogSavesTheTokenAndBlankMeansOffline() {
        compose.onNodeWithText("History").performClick()
        for ((typed, stored) in listOf("my-token" to "my-token", "   " to "")) {
            compose.onNodeWithText("Token").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement(typed)
            compose.onNodeWithText("Save").performClick()
            assertEquals(stored, SessionStore.getToken())
        }
    }
}
