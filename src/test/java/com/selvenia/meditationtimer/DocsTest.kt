package com.selvenia.meditationtimer

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tappingADocOpensItsCachedCopy() {
        compose.onNodeWithText("Docs").performClick()
        compose.onNodeWithText("Breathing").performClick()
        val activity = compose.activity
        val asset = activity.assets.open("breathing.pdf").use { it.readBytes() }
        assertArrayEquals(asset, File(activity.cacheDir, "docs/breathing.pdf").readBytes())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(asset, activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }
}
