/*
 * Shows the settings page: three preference rows backed by SettingsRepository flows, the installed
 * version, and an update flow driven by a version.json fetched over OkHttp. On first composition
 * the language row takes focus and checkVersion starts. A Checked result with a newer versionCode
 * shows UpdateControls. Download then moves downloadState through Downloading into ReadyToInstall
 * or Failure, and install moves it through Installing into Success or Failure. The downloadState
 * and targetVersionName holders are passed by reference to the coroutines that write them. The
 * picker enum chooses which SettingsPickerDialog is drawn over the page, and each choice is saved
 * at once through a launched coroutine.
 */
package com.lorbevan.tv.ui.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.BuildConfig
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.data.update.InstallOutcome
import com.lorbevan.tv.data.update.canInstallApks
import com.lorbevan.tv.data.update.installApkViaSession
import com.lorbevan.tv.data.update.requestInstallPermission
import com.lorbevan.tv.ui.theme.DialogFrame
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Versión publicada en el servidor de actualizaciones: JSON con versionName, versionCode y apkUrl. */
private val UPDATE_VERSION_URL get() = System.getProperty("lorbevan.serverBase")?.let { "$it/update/version.json" } ?: "https://update.example/update/version.json"

/**
 * Each option is a stored key paired with its shown label; rows, pickers and labelFor match on the
 * key.
 */
private val LANGUAGE_OPTIONS = listOf("es" to "Español", "en" to "English")
private val BUFFER_OPTIONS = listOf("low" to "Bajo", "normal" to "Normal", "high" to "Alto")
/**
 * The resume setting is a Boolean, and the screen maps it to these "yes"/"no" keys only so it can
 * reuse the same picker.
 */
private val RESUME_OPTIONS = listOf("yes" to "Sí", "no" to "No")

/** Which picker dialog is open. */
private enum class SettingsPicker { LANGUAGE, BUFFER, RESUME }

/**
 * Sección "Ajustes": idioma, buffer y reanudar el último canal (cada uno con su selector), la
 * versión instalada y la actualización de la app desde el servidor de actualizaciones.
 */
@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    onEscapeLeft: () -> Unit,
    showExitConfirm: Boolean,
    onDismissExitConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client is remembered per composition and shared by the version check and the APK
    // download.
    val client = remember { OkHttpClient() }
    // An unset language reads as "", which shows as the default Spanish.
    val language by settingsRepository.language.collectAsState(initial = "es")
    // These initial values are shown until each flow emits its first stored value.
    val bufferPreset by settingsRepository.bufferPreset.collectAsState(initial = "normal")
    val resumeLastChannel by settingsRepository.resumeLastChannel.collectAsState(initial = true)
    var picker by remember { mutableStateOf<SettingsPicker?>(null) }
    // Starts as Checking, so "Buscando actualizaciones…" shows until the first fetch ends.
    var versionCheck by remember { mutableStateOf<VersionCheckState>(VersionCheckState.Checking) }
    // fetchLatestVersion fills this through its callback before it returns Checked. The download
    // button only appears once a check has returned Checked with an update, so a URL has been set
    // by then.
    var apkUrl by remember { mutableStateOf("") }
    // Plain MutableState objects, not delegates, because downloadApk and the install helpers get
    // them and write into them from coroutines.
    val downloadState = remember { mutableStateOf<UpdateDownloadState>(UpdateDownloadState.Idle) }
    val targetVersionName = remember { mutableStateOf("") }
    val languageFocus = remember { FocusRequester() }
    val bufferFocus = remember { FocusRequester() }
    val resumeFocus = remember { FocusRequester() }

    // Back closes one layer per press: the exit confirmation, then the picker, then to the rail.
    BackHandler {
        // When the exit confirmation and a picker are both showing, the first press closes only
        // the confirmation.
        if (showExitConfirm) onDismissExitConfirm()
        else if (picker != null) picker = null
        else onEscapeLeft()
    }

    // Resetting to Checking first makes a retry show the searching text again. On a Checked result
    // the latest version name is copied out, so a later Success can name the installed version.
    fun checkVersion() {
        versionCheck = VersionCheckState.Checking
        scope.launch {
            versionCheck = fetchLatestVersion(client) { url -> apkUrl = url }
            (versionCheck as? VersionCheckState.Checked)?.let { targetVersionName.value = it.latestVersionName }
        }
    }

    // Sets Downloading(0, 0, 0) right away, so progress text replaces the button before the first
    // chunk arrives. downloadApk then overwrites the state per chunk. The last assignment replaces
    // it with ReadyToInstall, which carries the file, or with Failure, which carries the
    // exception's message. That includes the HTTP IOException from downloadApk.
    fun download() {
        scope.launch {
            downloadState.value = UpdateDownloadState.Downloading(0, 0, 0)
            downloadState.value = try {
                UpdateDownloadState.ReadyToInstall(downloadApk(client, apkUrl, File(context.filesDir, "update.apk"), downloadState))
            } catch (e: Exception) {
                UpdateDownloadState.Failure(e.message ?: "No se pudo descargar la actualización.")
            }
        }
    }

    // Runs once when the screen enters composition. The focus request comes before the check so
    // the language row is focused while the version loads.
    LaunchedEffect(Unit) {
        runCatching { languageFocus.requestFocus() }
        checkVersion()
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                // Left leaves the page for the rail; Up/Down never leave the page.
                .focusProperties {
                    // Left calls onEscapeLeft and then cancels, so Compose does not also move
                    // focus on its own. Up/Down are cancelled at the page edges, so focus stays on
                    // the last row instead of wandering off.
                    exit = { focusDirection ->
                        when (focusDirection) {
                            FocusDirection.Left -> {
                                onEscapeLeft()
                                FocusRequester.Cancel
                            }
                            FocusDirection.Up, FocusDirection.Down -> FocusRequester.Cancel
                            else -> FocusRequester.Default
                        }
                    }
                }
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Ajustes", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
            // The same ifEmpty fallback is used for the language picker below, so the row and the
            // picker both treat an unset language as "es".
            SettingsRow("Idioma", labelFor(LANGUAGE_OPTIONS, language.ifEmpty { "es" }), languageFocus) { picker = SettingsPicker.LANGUAGE }
            SettingsRow("Buffer", labelFor(BUFFER_OPTIONS, bufferPreset), bufferFocus) { picker = SettingsPicker.BUFFER }
            SettingsRow("Reanudar el último canal", if (resumeLastChannel) "Sí" else "No", resumeFocus) { picker = SettingsPicker.RESUME }

            Spacer(Modifier.height(12.dp))
            Text("Versión ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurface)
            // Bound to a local so the Error and Checked branches can smart-cast and read their
            // fields.
            when (val check = versionCheck) {
                VersionCheckState.Checking -> Text("Buscando actualizaciones…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                is VersionCheckState.Error -> {
                    Text(check.message, color = MaterialTheme.colorScheme.error)
                    // Retry reruns the whole check, which first sets the state back to Checking.
                    Button(onClick = { checkVersion() }) { Text("Reintentar") }
                }
                is VersionCheckState.Checked ->
                    if (!check.updateAvailable) {
                        Text("Tienes la última versión (${check.latestVersionName}).", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Text("Nueva versión disponible: ${check.latestVersionName}", color = MaterialTheme.colorScheme.onSurface)
                        // UpdateControls reads the current state value, and this composable
                        // recomposes as downloadState changes. The install block is built from the
                        // state at the time of the click.
                        UpdateControls(downloadState.value, onDownload = { download() }) {
                            scope.launch(block = InstallDownloadedUpdate(downloadState.value, context, downloadState, targetVersionName))
                        }
                    }
            }
        }

        // Drawn after the Column inside the same Box, so an open picker is layered over the page.
        when (picker) {
            // Each option press saves right away, and the picker stays open until "Aceptar" or
            // Back sets picker to null. The dot moves when the language flow emits the saved
            // value.
            SettingsPicker.LANGUAGE -> SettingsPickerDialog("Idioma", LANGUAGE_OPTIONS, language.ifEmpty { "es" }, languageFocus, { picker = null }) {
                scope.launch(block = SaveSelectedLanguage(settingsRepository, it))
            }
            SettingsPicker.BUFFER -> SettingsPickerDialog("Buffer", BUFFER_OPTIONS, bufferPreset, bufferFocus, { picker = null }) {
                scope.launch(block = SaveBufferPreset(settingsRepository, it))
            }
            SettingsPicker.RESUME -> SettingsPickerDialog("Reanudar el último canal", RESUME_OPTIONS, if (resumeLastChannel) "yes" else "no", resumeFocus, { picker = null }) {
                scope.launch(block = SaveResumeLastChannelSetting(settingsRepository, it))
            }
            null -> {}
        }
    }
}

/**
 * For example, labelFor(BUFFER_OPTIONS, "high") gives "Alto". A key with no match, such as "xyz",
 * is returned as it is.
 */
private fun labelFor(options: List<Pair<String, String>>, key: String): String =
    options.firstOrNull { it.first == key }?.second ?: key

/** A row showing a setting's name and saved value; OK opens its picker. */
@Composable
private fun SettingsRow(label: String, value: String, focusRequester: FocusRequester, onClick: () -> Unit) {
    // focusedScale 1f keeps the fixed 520 dp rows from growing when focused. The label's weight
    // pushes the value to the right edge.
    Button(
        onClick = onClick,
        modifier = Modifier.width(520.dp).focusRequester(focusRequester),
        scale = ButtonDefaults.scale(focusedScale = 1f),
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value)
    }
}

/** The download / install button or progress for the current [state]. */
@Composable
private fun UpdateControls(state: UpdateDownloadState, onDownload: () -> Unit, onInstall: () -> Unit) {
    // The pressed button goes away while it works; the one that replaces it takes the focus.
    val buttonFocus = remember { FocusRequester() }
    // Runs again on every new state but only focuses for ReadyToInstall and Failure, the two
    // states whose button carries buttonFocus. The frequent Downloading updates move no focus.
    LaunchedEffect(state) {
        if (state is UpdateDownloadState.ReadyToInstall || state is UpdateDownloadState.Failure) runCatching { buttonFocus.requestFocus() }
    }
    when (state) {
        // For example, a Downloading state with 1,048,576 bytes read shows 1024 KB. An unknown
        // total of -1 shows as 0 KB because -1 / 1024 is 0 in integer division.
        UpdateDownloadState.Idle -> Button(onClick = onDownload) { Text("Descargar actualización") }
        is UpdateDownloadState.Downloading ->
            Text("Descargando… ${state.progress}% (${state.downloadedBytes / 1024} KB de ${state.totalBytes / 1024} KB)", color = MaterialTheme.colorScheme.onSurfaceVariant)
        is UpdateDownloadState.ReadyToInstall -> Button(onClick = onInstall, modifier = Modifier.focusRequester(buttonFocus)) { Text("Instalar") }
        is UpdateDownloadState.Installing -> Text("Instalando… ${state.progress}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
        is UpdateDownloadState.Success -> Text("Versión ${state.versionName} instalada.", color = MaterialTheme.colorScheme.onSurface)
        is UpdateDownloadState.Failure -> {
            Text(state.message, color = MaterialTheme.colorScheme.error)
            Button(onClick = onDownload, modifier = Modifier.focusRequester(buttonFocus)) { Text("Reintentar") }
        }
    }
}

/**
 * Picker over the screen: choosing an option saves it through [onSelect]; "Aceptar" closes it and
 * focus returns to [restoreFocus] (the setting's row).
 */
@Composable
private fun SettingsPickerDialog(
    title: String,
    options: List<Pair<String, String>>,
    selectedKey: String,
    restoreFocus: FocusRequester,
    onClose: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Attached only to the first option (index 0), which takes the focus when the picker opens.
    val firstFocus = remember { FocusRequester() }
    DisposableEffect(Unit) { SettingsPickerDialogDisposable(this, restoreFocus) }
    // Runs once per opening. runCatching drops the exception if the first option is not attached
    // yet.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    DialogFrame(360.dp, Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        options.forEachIndexed { index, (key, label) ->
            Button(
                onClick = { onSelect(key) },
                modifier = Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
                scale = ButtonDefaults.scale(focusedScale = 1f),
            ) {
                // Marks the option whose key equals selectedKey with a filled dot and the others
                // with a hollow one.
                Text(if (key == selectedKey) "●" else "○")
                Spacer(Modifier.width(8.dp))
                Text(label)
            }
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onClose, content = SettingsPickerButtonContent.acceptButtonContent)
    }
}

/**
 * Reads `version.json` from the update server. An update is available when its versionCode is
 * higher than the installed BuildConfig.VERSION_CODE; [onApkUrl] receives the APK's address.
 */
private suspend fun fetchLatestVersion(client: OkHttpClient, onApkUrl: (String) -> Unit): VersionCheckState =
    withContext(Dispatchers.IO) {
        // The request runs on Dispatchers.IO. A non-2xx reply returns an Error with the HTTP code.
        // A malformed body or a missing key throws, and the catch below turns that into an Error.
        // For example, a versionCode of 12 against an installed 11 gives updateAvailable true, and
        // equal codes give false.
        try {
            client.newCall(Request.Builder().url(UPDATE_VERSION_URL).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext VersionCheckState.Error("No se pudo comprobar la versión (HTTP ${resp.code}).")
                val json = JSONObject(resp.body.string())
                // The APK address is passed out before the Checked result is built, and the
                // callback runs on the IO thread.
                onApkUrl(json.getString("apkUrl"))
                VersionCheckState.Checked(json.getString("versionName"), json.getInt("versionCode") > BuildConfig.VERSION_CODE)
            }
        } catch (e: Exception) {
            // When the exception has no message, the text falls back to "error de red".
            VersionCheckState.Error("No se pudo comprobar la versión: ${e.message ?: "error de red"}")
        }
    }

/** Downloads [url] into [dest], reporting Downloading(progress, bytes, total) in [state]. */
private suspend fun downloadApk(client: OkHttpClient, url: String, dest: File, state: MutableState<UpdateDownloadState>): File =
    withContext(Dispatchers.IO) {
        // A non-success reply throws an IOException, and the caller's catch turns it into a
        // Failure state.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("No se pudo descargar la actualización (HTTP ${resp.code}).")
            // contentLength is -1 when the server sends no length, so the progress sum below
            // checks total > 0.
            val total = resp.body.contentLength()
            resp.body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        read += n
                        // An unknown length (-1) reports 0 % with the bytes read so far.
                        state.value = UpdateDownloadState.Downloading(if (total > 0) (100 * read / total).toInt() else 0, read, total)
                    }
                }
            }
        }
        // Returns the same update.apk path each time; opening the output stream overwrites any
        // earlier download.
        dest
    }

/**
 * Installs [file]: without the install permission it opens the system screen to grant it and
 * stays ReadyToInstall; otherwise Installing(progress), then Success or Failure by the outcome.
 */
internal suspend fun runInstall(
    context: Context,
    downloadState: MutableState<UpdateDownloadState>,
    targetVersionName: MutableState<String>,
    file: File,
) {
    // Returns without touching downloadState, so the Instalar button stays, and another press
    // after granting the permission retries.
    if (!canInstallApks(context)) {
        requestInstallPermission(context)
        return
    }
    // Installing(0) is published before the session starts, and the callback then reports session
    // progress.
    downloadState.value = UpdateDownloadState.Installing(0)
    val outcome = installApkViaSession(context, file) { downloadState.value = UpdateDownloadState.Installing(it) }
    // Success names the version saved by checkVersion. A user cancel and a session failure both
    // become Failure, each with its own message.
    downloadState.value = when (outcome) {
        InstallOutcome.Success -> UpdateDownloadState.Success(targetVersionName.value)
        InstallOutcome.UserCancelled -> UpdateDownloadState.Failure("Instalación cancelada.")
        is InstallOutcome.Failure -> UpdateDownloadState.Failure(outcome.message)
    }
}
