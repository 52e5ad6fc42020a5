/*
 * Hosts the app: on start it prepares the session store, reads any sync token from the launching
 * intent, asks for notification permission where needed and then shows the Compose UI. The token
 * sits in a state holder passed to MeditationApp, so a token that arrives later through
 * onNewIntent reaches the running UI without building the content again.
 */
package com.selvenia.meditationtimer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {

    /** A token handed in by a launch intent, waiting for the user to confirm it. */
    private val linkToken = mutableStateOf<String?>(null)

    /**
     * The launcher is registered as a field so that it exists before the activity starts; its
     * result callback does nothing.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionStore.init(this)
        handleTokenIntent(intent)
        // Only Android 13 and later have a runtime notification permission, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent { MeditationApp(linkToken) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTokenIntent(intent)
    }

    private fun handleTokenIntent(intent: Intent?) {
        val token = intent?.getStringExtra("sync_token")
        // Any app can launch this activity, so the token is only offered in the Token dialog.
        if (token != null) {
            // An intent without the extra leaves any token still waiting in place, and a new token
            // replaces the old one.
            linkToken.value = token
        }
    }
}
