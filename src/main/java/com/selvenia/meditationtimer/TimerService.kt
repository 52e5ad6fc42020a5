/*
 * Runs a meditation countdown as a foreground service driven by start, pause, resume and stop
 * intents from the companion helpers. Start reads the duration, interval and gong setting, posts
 * the notification, takes a wake lock, plays the gong and launches a 200 ms tick loop. The loop
 * derives time left from an elapsed-realtime deadline and publishes it through the shared state
 * flow. At zero it records the session and finishes after the closing gong.
 */
package com.selvenia.meditationtimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class TimerService : Service() {

    companion object {
        const val ACTION_START = "start"
        const val ACTION_PAUSE = "pause"
        const val ACTION_RESUME = "resume"
        const val ACTION_STOP = "stop"
        const val EXTRA_DURATION_MS = "duration_ms"
        const val EXTRA_INTERVAL_MIN = "interval_min"

        private const val CHANNEL_ID = "meditation_session"
        private const val NOTIF_ID = 1

        /**
         * Shared with observers; each tick and phase change replaces the whole TimerState.
         */
        val state = MutableStateFlow(TimerState())

        /**
         * Uses startForegroundService, so the ACTION_START branch must call startForeground
         * promptly.
         */
        fun start(context: Context, durationMs: Long, intervalMin: Int = 0) {
            val i = Intent(context, TimerService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_DURATION_MS, durationMs)
                .putExtra(EXTRA_INTERVAL_MIN, intervalMin)
            context.startForegroundService(i)
        }

        fun send(context: Context, action: String) {
            context.startService(Intent(context, TimerService::class.java).setAction(action))
        }
    }

    /**
     * Ticks run on the main dispatcher, so the loop and intent handling touch these fields on one
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var tickJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var player: MediaPlayer? = null
    private var gongResId: Int = R.raw.gong

    /**
     * endAt is an elapsedRealtime deadline while running, and remainingMs is the value frozen on
     * pause that resume rebuilds endAt from.
     */
    private var endAt = 0L
    private var remainingMs = 0L
    private var totalMs = 0L

    // Session tracking (for the log)
    private var startedAtIso = ""
    private var pauseCount = 0
    private var intervalMin = 0
    /**
     * Elapsed time of the next interval bell; Long.MAX_VALUE when bells are off, so the check
     * never passes.
     */
    private var nextBellElapsedMs = 0L

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                totalMs = intent.getLongExtra(EXTRA_DURATION_MS, 10 * 60_000L)
                remainingMs = totalMs
                endAt = SystemClock.elapsedRealtime() + totalMs
                startedAtIso = Instant.now().toString()
                pauseCount = 0
                intervalMin = intent.getIntExtra(EXTRA_INTERVAL_MIN, 0)
                // Example: intervalMin 5 puts the first bell at 300,000 ms elapsed.
                nextBellElapsedMs = if (intervalMin > 0) intervalMin * 60_000L else Long.MAX_VALUE
                gongResId = gongRes(
                    getSharedPreferences("settings", MODE_PRIVATE).getString("gong_sound", "bowl") ?: "bowl"
                )
                // Must happen here, in answer to startForegroundService.
                startForeground(NOTIF_ID, buildNotification(remainingMs, paused = false))
                acquireWakeLock(totalMs)
                playGong()
                startTicking()
            }
            ACTION_PAUSE -> {
                // The loop is cancelled before remainingMs is taken from the deadline, clamped at
                // zero, so it cannot overwrite the frozen value.
                tickJob?.cancel()
                pauseCount++
                remainingMs = (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                releaseWakeLock()
                state.value = TimerState(Phase.Paused, totalMs, remainingMs)
                notify(buildNotification(remainingMs, paused = true))
            }
            ACTION_RESUME -> {
                // The new deadline starts from the frozen remainder, so paused time is not
                // counted: 240,000 ms left gives endAt = now + 240,000.
                endAt = SystemClock.elapsedRealtime() + remainingMs
                acquireWakeLock(remainingMs)
                notify(buildNotification(remainingMs, paused = false))
                startTicking()
            }
            ACTION_STOP -> {
                // When paused, the frozen remainingMs is already current, so only a running loop
                // needs a fresh reading.
                if (tickJob?.isActive == true) {
                    remainingMs = (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                }
                recordSession(completed = false)
                player?.release()
                player = null
                finish(Phase.Idle)
            }
        }
        return START_NOT_STICKY
    }

    private fun startTicking() {
        tickJob?.cancel()
        tickJob = scope.launch {
            while (true) {
                // Time left comes from the deadline rather than summed delays, so late ticks do
                // not drift the count.
                val left = endAt - SystemClock.elapsedRealtime()
                if (left <= 0L) {
                    remainingMs = 0L
                    state.value = TimerState(Phase.Done, totalMs, 0L)
                    recordSession(completed = true)
                    // finish waits for the closing gong, keeping the service alive while it plays.
                    playGong { finish(Phase.Done) }
                    break
                }
                remainingMs = left
                state.value = TimerState(Phase.Running, totalMs, left)

                // Example: totalMs 1,200,000 and left 899,800 give elapsed 300,200, past a 300,000
                // bell mark.
                val elapsed = totalMs - left
                if (elapsed >= nextBellElapsedMs) {
                    // No interval bell in the last 30 seconds
                    if (left > 30_000L) playBell()
                    // The mark advances even when the bell is skipped near the end.
                    nextBellElapsedMs += intervalMin * 60_000L
                }
                delay(200)
            }
        }
    }

    private fun finish(phase: Phase) {
        tickJob?.cancel()
        releaseWakeLock()
        state.value = TimerState(phase, totalMs, 0L)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // --- Session logging -----------------------------------------------------

    private fun recordSession(completed: Boolean) {
        // Stopped sessions count only elapsed time: 600,000 planned with 420,000 left gives
        // 180,000.
        val elapsed = if (completed) totalMs else (totalMs - remainingMs)
        if (elapsed < 30_000L) return // sessions under 30 seconds are not recorded

        SessionStore.init(applicationContext)
        // plannedMin truncates while actualMin rounds with a floor of 1 (90,000 ms gives 2), and
        // intervalMin 0 is stored as null.
        val session = Session(
            id = UUID.randomUUID().toString(),
            startedAt = startedAtIso,
            endedAt = Instant.now().toString(),
            plannedMin = (totalMs / 60_000L).toInt(),
            actualMin = (elapsed / 60_000.0).roundToInt().coerceAtLeast(1),
            completed = completed,
            pauseCount = pauseCount,
            intervalMin = if (intervalMin > 0) intervalMin else null,
        )
        SessionStore.record(session)
        SessionStore.lastSessionId.value = session.id
    }

    // --- Sounds --------------------------------------------------------------

    private fun playBell() {
        // Each bell gets its own self-releasing player, so it can overlap the gong; a failed
        // create skips the bell.
        val mp = MediaPlayer.create(this, R.raw.bell) ?: return
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    private fun playGong(onComplete: (() -> Unit)? = null) {
        player?.release()
        val mp = MediaPlayer.create(this, gongResId)
        if (mp != null) {
            mp.setOnCompletionListener {
                it.release()
                // Clears the field only if no newer gong has replaced this player.
                if (player === it) player = null
                onComplete?.invoke()
            }
            mp.start()
        }
        player = mp
        // Without a player, onComplete runs at once so completion still reaches finish.
        if (mp == null) onComplete?.invoke()
    }

    // --- Notification & wake lock -------------------------------------------

    private fun buildNotification(remaining: Long, paused: Boolean): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing and alert-once keep the notification fixed and quiet when reposted on pause and
        // resume.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(if (paused) "Meditation paused" else "Meditation in progress")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        if (!paused) {
            // A countdown chronometer to the wall-clock end time needs no per-tick updates; paused
            // notifications show no timer.
            builder.setWhen(System.currentTimeMillis() + remaining)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
        }
        return builder.build()
    }

    private fun notify(n: Notification) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, n)
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Meditation session", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun acquireWakeLock(ms: Long) {
        releaseWakeLock()
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeditationTimer:session").apply {
            // The 20-second margin past the expected end leaves time for the closing gong and
            // logging.
            acquire(ms + 20_000L)
        }
    }

    private fun releaseWakeLock() {
        // Checking isHeld avoids releasing a lock that has already timed out, which would throw.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    override fun onDestroy() {
        tickJob?.cancel()
        scope.cancel()
        releaseWakeLock()
        player?.release()
        player = null
        super.onDestroy()
    }
}
