package com.lorbevan.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.lorbevan.tv.debug.EduLogOverlay
import com.lorbevan.tv.ui.LorbeVanApp
import com.lorbevan.tv.ui.theme.LorbeVanTheme
import com.lorbevan.tv.ui.theme.Background

class MainActivity : ComponentActivity() {
    /** Hidden diagnostics overlay; toggled by a long press of fast-forward. */
    private val showDebugOverlay = mutableStateOf(false)
    private var fastForwardDownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless this app runs with LorbeVanApplication as its Application class.
        val app = application as LorbeVanApplication

        setContent {
            LorbeVanTheme {
                Box(modifier = Modifier.fillMaxSize().background(Background)) {
                    LorbeVanApp(
                        settingsRepository = app.settingsRepository,
                        pairingRepository = app.pairingRepository,
                        playlistRepository = app.playlistRepository,
                        epgRepository = app.epgRepository,
                    )
                    // Drawn after LorbeVanApp in the same Box, so the overlay stacks on top of
                    // the app.
                    if (showDebugOverlay.value) EduLogOverlay()
                }
            }
        }
    }

    /**
     * Holding fast-forward for at least 700 ms toggles the diagnostics overlay.
     * Fast-forward key events are always consumed here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            when (event.action) {
                // Holding the key sends repeated ACTION_DOWN events, so only the first sets the
                // start time. Otherwise the measured hold would restart on every repeat.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    fastForwardDownAt = System.currentTimeMillis()
                }
                KeyEvent.ACTION_UP -> {
                    // Down at 1000 and up at 1750 gives 750 ms, which toggles. An up at 1500 gives
                    // 500 ms and is ignored.
                    val held = System.currentTimeMillis() - fastForwardDownAt >= 700L
                    if (held) showDebugOverlay.value = !showDebugOverlay.value
                }
            }
            // Short presses are swallowed too, so fast-forward never reaches the rest of the UI.
            return true
        }
        // RETURN closes the diag overlay instead of letting it navigate backwards.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && showDebugOverlay.value) {
            // Both halves of the press are consumed, and the overlay closes on release.
            if (event.action == KeyEvent.ACTION_UP) showDebugOverlay.value = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
