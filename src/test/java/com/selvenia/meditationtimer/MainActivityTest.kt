package com.selvenia.meditationtimer

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsFourTabsAndAsksForNotifications() {
        for (tab in listOf("Timer", "History", "Videos", "Docs")) compose.onNodeWithText(tab).assertExists()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }

    @Test
    fun launchIntentTokenIsStoredOnceTheUserSavesIt() {
        freshSessionStore()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("sync_token", " abc ")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("", SessionStore.getToken())
        compose.onNodeWithText("Save").performClick()
        assertEquals("abc", SessionStore.getToken())
    }
}
