/*
 * Tears down a player effect: it cancels queued retry and stall-check runnables on the handler,
 * then detaches the listener and releases the player.
 */
package com.lorbevan.tv.ui.player

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class PlayerDisposable(
    private val pendingRetry: Ref.ObjectRef<Runnable?>,
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val retryHandler: Handler,
    private val pendingStallCheck: Ref.ObjectRef<Runnable?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads each Ref at dispose time, so the latest queued runnable is cancelled; null is
        // skipped.
        pendingRetry.element?.let(retryHandler::removeCallbacks)
        pendingStallCheck.element?.let(retryHandler::removeCallbacks)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
