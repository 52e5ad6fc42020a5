package com.selvenia.meditationtimer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        server
        // VideoStore's state is global and outlives a test, so the catalog is emptied first;
        // otherwise the catalog wait below could pass on a list left by an earlier test.
        VideoStore.videos.value = emptyList()
    }

    private fun refresh(token: String) {
        VideoStore.refresh(freshSessionStore(token))
        waitUntil("loaded") { !VideoStore.loading.value }
    }

    @Test
    fun tabListsDownloadsAndDeletesTheServersVideos() {
        val context = freshSessionStore(VIDEO_TOKEN)
        compose.onNodeWithText("Videos").performClick()
        compose.waitForIdle()
        waitUntil("catalog") { VideoStore.videos.value.isNotEmpty() }
        // The order and titles come from the stub's catalog rules: files are sorted by name,
        // images are skipped, and '-' or '_' in the base name become a space.
        assertEquals(listOf("evening_rest.mp4", "morning-calm.mp4"), VideoStore.videos.value.map { it.file })
        val calm = VideoStore.videos.value[1]
        assertEquals(listOf("morning calm", "morning-calm.png"), listOf(calm.title, calm.thumb))
        assertEquals(File("stubs/videos/morning-calm.mp4").length(), calm.sizeBytes)
        assertNotNull(VideoStore.thumbnail(context, calm))

        // Index 1 picks the second Download button, which matches morning-calm.mp4 only while the
        // buttons follow catalog order.
        compose.onAllNodesWithText("Download")[1].performClick()
        waitUntil("downloaded") { "morning-calm.mp4" in VideoStore.downloaded.value && VideoStore.progress.value.isEmpty() }
        assertEquals(calm.sizeBytes, VideoStore.localFile(context, calm)!!.length())
        compose.onNodeWithText("Delete").performClick()
        assertEquals(emptySet<String>(), VideoStore.downloaded.value)
        assertNull(VideoStore.localFile(context, calm))
    }

    @Test
    fun errorsForRefusedAndMissingTokens() {
        refresh("refused-token")
        assertEquals("Token rejected by server", VideoStore.error.value)
        refresh("")
        assertEquals("Set the sync token (History → Token) to load videos", VideoStore.error.value)
    }
}
