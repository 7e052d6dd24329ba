package com.lorbevan.tv.debug

import android.util.Log
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StubServers

/** Job 13: the diagnostics overlay, fed by the logcat stand-in (stubs/bin) from this run's log. */
@RunWith(AndroidJUnit4::class)
class EduLogOverlayTest {
    // The app polls the pairing server from the first screen: point it at the stand-in first.
    init { System.setProperty("lorbevan.serverBase", StubServers.start()) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Holds [keyCode] for [holdMs] of wall time, the clock MainActivity reads; [beforeRelease] runs last. */
    private fun press(keyCode: Int, holdMs: Long = 0, beforeRelease: () -> Unit = {}) {
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) }
        Thread.sleep(holdMs)
        beforeRelease()
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)) }
        rule.waitForIdle()
    }

    @Test
    fun holdingFastForwardShowsOverlayAndBackClosesIt() {
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 300)
        rule.onNodeWithText("ATRÁS PARA CERRAR").assertDoesNotExist()
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 750)
        rule.onNodeWithText("ATRÁS PARA CERRAR").assertExists()
        press(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("ATRÁS PARA CERRAR").assertDoesNotExist()
    }

    @Test
    fun overlaySplitsLogLinesAndDropsNoise() {
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 750) {
            Log.e("EduTest", "primera línea")
            Log.i("chatty", "uid=1000 ruido de chatty")
            Log.w("libc", "Access denied finding property \"ro.edu\"")
            Log.w("libc", "libc útil")
        }
        // Tag and message in their own columns: the line was parsed.
        rule.onNodeWithText("EduTest").assertExists()
        rule.onNodeWithText("primera línea").assertExists()
        rule.onNodeWithText("libc útil").assertExists()
        rule.onNodeWithText("ruido de chatty", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Access denied", substring = true).assertDoesNotExist()
    }
}
