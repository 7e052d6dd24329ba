/*
 * Checks and requests permission to install APKs, and installs an APK through a PackageInstaller
 * session while the calling coroutine suspends. The install creates a session, registers a
 * non-exported receiver for an action unique to that session, streams the file in with progress,
 * then commits with a PendingIntent that broadcasts back to that action. The receiver starts the
 * system confirmation screen when asked and maps the final status to an InstallOutcome. A shared
 * resolved flag makes sure the coroutine is resumed and the receiver released at most once,
 * whether the broadcast or a write failure ends the install.
 */
package com.lorbevan.tv.data.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** True when this app may install APKs: always before API 26, otherwise once the user has allowed it. */
fun canInstallApks(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

/** Opens the system "install unknown apps" screen for this app. */
fun requestInstallPermission(context: Context) {
    // The package: URI opens the setting for this app alone rather than the list of all apps.
    val intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )
    context.startActivity(intent)
}

/**
 * Installs the APK at [apkFile] by writing it into a [PackageInstaller] session and committing it.
 *
 * When the system asks for confirmation, its confirmation screen is started. [onProgress] receives
 * 0–100 while the APK is written.
 */
suspend fun installApkViaSession(
    context: Context,
    apkFile: File,
    onProgress: (Int) -> Unit,
): InstallOutcome = suspendCancellableCoroutine { cont ->
    val packageInstaller = context.packageManager.packageInstaller
    val sessionId: Int
    try {
        // If this throws, the coroutine resumes with a Failure before any receiver exists, so
        // there is nothing to release.
        sessionId = packageInstaller.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
    } catch (t: Exception) {
        cont.resume(InstallOutcome.Failure(t.message ?: "No se pudo iniciar la instalación."))
        return@suspendCancellableCoroutine
    }

    // Set below; the receiver refers to itself when it unregisters.
    lateinit var receiver: BroadcastReceiver
    // The session id in the action keeps two concurrent installs from receiving each other's
    // status broadcasts.
    val action = "com.lorbevan.tv.INSTALL_STATUS.$sessionId"
    // Both the receiver and the catch block below can end the install; this flag lets only the
    // first of them act.
    var resolved = false

    fun resolve(outcome: InstallOutcome) {
        if (resolved) return
        resolved = true
        // Unregistering twice throws, as can happen after the cancellation handler already ran, so
        // the error is swallowed.
        runCatching { context.unregisterReceiver(receiver) }
        if (cont.isActive) cont.resume(outcome)
    }

    receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // An intent without a status counts as STATUS_FAILURE and so falls to the generic
            // failure message.
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )
            when (status) {
                // This branch does not resolve: the system sends another status broadcast once the
                // user accepts or declines.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        // The context need not be an Activity, so the confirmation screen is
                        // started in a new task.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        runCatching { context.startActivity(confirm) }
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> resolve(InstallOutcome.Success)
                // Reported, for example, when the user declines the confirmation screen.
                PackageInstaller.STATUS_FAILURE_ABORTED -> resolve(InstallOutcome.UserCancelled)
                else -> resolve(
                    InstallOutcome.Failure(
                        failureMessage(
                            status,
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                        ),
                    ),
                )
            }
        }
    }
    // Registered before commit so no status broadcast can arrive before there is a receiver to
    // handle it.
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(action),
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    cont.invokeOnCancellation {
        runCatching { context.unregisterReceiver(receiver) }
    }

    try {
        // use closes this client handle after commit; the committed install carries on without it.
        packageInstaller.openSession(sessionId).use { session ->
            FileInputStream(apkFile).use { input ->
                session.openWrite("update", 0, apkFile.length()).use { out ->
                    val total = apkFile.length()
                    val buf = ByteArray(8 * 1024)
                    var written = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        written += n
                        // Progress is computed in Long and truncated, e.g. 8,192 of 1,000,000
                        // bytes gives 819,200 / 1,000,000 = 0; an empty file reports nothing.
                        if (total > 0) onProgress((100 * written / total).toInt())
                    }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            val intent = Intent(action).setPackage(context.packageName)
            // sessionId as the request code keeps separate PendingIntents per session;
            // FLAG_MUTABLE lets the system add the status extras.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit() detaches the session; the system broadcasts the outcome to [pending].
            session.commit(pending.intentSender)
        }
    } catch (t: Exception) {
        // Does the same cleanup as resolve and also abandons the session, unless a broadcast has
        // already ended the install.
        if (!resolved) {
            resolved = true
            runCatching { context.unregisterReceiver(receiver) }
            runCatching { packageInstaller.abandonSession(sessionId) }
            if (cont.isActive) {
                cont.resume(InstallOutcome.Failure(t.message ?: "No se pudo preparar la instalación."))
            }
        }
    }
}

/**
 * Known statuses get fixed messages; any other status appends the system text, e.g. "x" gives "No
 * se pudo instalar: x", while null or blank gives "No se pudo instalar.".
 */
private fun failureMessage(status: Int, systemMessage: String?): String =
    when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "No se pudo instalar: el sistema ha bloqueado la instalación."
        PackageInstaller.STATUS_FAILURE_INVALID ->
            "No se pudo instalar: el archivo descargado no es válido."
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "No se pudo instalar: la firma no coincide con la versión ya instalada."
        PackageInstaller.STATUS_FAILURE_STORAGE ->
            "No se pudo instalar: no hay espacio suficiente en el dispositivo."
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
            "No se pudo instalar: esta versión no es compatible con el dispositivo."
        else -> "No se pudo instalar" + (systemMessage?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ".")
    }
