/*
 * Closed set of update download and install states, so when-expressions over them can be
 * exhaustive without an else branch.
 */
package com.lorbevan.tv.ui.settings

import java.io.File

internal sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState

    /**
     * Carries the file that InstallDownloadedUpdate passes to runInstall.
     */
    data class ReadyToInstall(val file: File) : UpdateDownloadState

    data class Downloading(val progress: Int, val downloadedBytes: Long, val totalBytes: Long) : UpdateDownloadState

    data class Installing(val progress: Int) : UpdateDownloadState

    data class Success(val versionName: String) : UpdateDownloadState

    data class Failure(val message: String) : UpdateDownloadState
}
