/*
 * Builds the Pro dialog inside DialogFrame and keeps the device code, the typed code and the error
 * message in remembered state. It focuses the code field when the dialog opens. Pressing "Activar
 * Pro" hands the typed code to the repository in the dialog's coroutine scope, and the result
 * either dismisses the dialog or sets the error text.
 */
package com.lorbevan.tv.ui.pro

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.pairing.LabeledField
import com.lorbevan.tv.ui.theme.DialogFrame
import kotlinx.coroutines.launch

/**
 * Diálogo "Hazte Pro": muestra el código de este dispositivo y canjea un código Pro con
 * [SettingsRepository.redeemProCode]. Un código válido activa Pro y cierra el diálogo; uno vacío o
 * incorrecto muestra el error y lo deja abierto. "Cerrar" y BACK lo cierran.
 */
@Composable
fun ProUpgradeDialog(settingsRepository: SettingsRepository, onDismiss: () -> Unit) {
    // Held in remember, so deviceCode() is called once while the dialog stays in composition, not
    // on every recomposition.
    val deviceCode = remember { settingsRepository.deviceCode() }
    var code by remember { mutableStateOf("") }
    // A null value means there is no error, and then the red message and its spacer are not drawn.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val fieldFocus = remember { FocusRequester() }
    BackHandler(onBack = onDismiss)
    // Focuses the code field once on open; runCatching drops the exception requestFocus can throw
    // if the field is not attached yet.
    LaunchedEffect(Unit) { runCatching { fieldFocus.requestFocus() } }

    DialogFrame(420.dp) {
        Text("Hazte Pro", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(12.dp))
        Text("CÓDIGO DE ESTE DISPOSITIVO", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(deviceCode, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Each edit also clears the error, so a "Código no válido." message goes away as soon as
        // the user types again.
        LabeledField("CÓDIGO PRO", code, { code = it; error = null }, Modifier.focusRequester(fieldFocus))
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = {
                scope.launch {
                    // The code is checked as typed, with no trimming; only a false result sets the
                    // error, and the dialog stays open for another try.
                    if (settingsRepository.redeemProCode(code)) onDismiss() else error = "Código no válido."
                }
            }) { Text("Activar Pro") }
            // Close takes the shared lambda from ProUpgradeDialogButtonContent instead of an
            // inline one.
            Button(onClick = onDismiss, content = ProUpgradeDialogButtonContent.closeButtonContent)
        }
    }
}
