/*
 * Wraps an update install as a suspend function object that forwards the ready file and both state
 * holders to runInstall.
 */
package com.lorbevan.tv.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InstallDownloadedUpdate(
    private val dl: UpdateDownloadState,
    private val context: Context,
    private val downloadState: MutableState<UpdateDownloadState>,
    private val targetVersionName: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws ClassCastException unless dl is ReadyToInstall; the scope argument goes unused.
        runInstall(context, downloadState, targetVersionName, (dl as UpdateDownloadState.ReadyToInstall).file)
    }
}
