package com.lorbevan.tv.ui.pairing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.pairing.PairingPayload
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.theme.Accent
import com.lorbevan.tv.ui.theme.GradientButton
import kotlinx.coroutines.flow.first

/**
 * Sección "Añadir": a la izquierda el código de emparejamiento de este dispositivo y el estado del
 * emparejamiento con el móvil; a la derecha [ManualEntryCard]. Una lista enviada desde el móvil se
 * guarda con [SettingsRepository.addList] y llama a [onListAdded]; una guía EPG se guarda con
 * [SettingsRepository.addEpgSource] y llama a [onEpgAdded]. Pasado el límite del plan, el mensaje
 * llega como error con [PairingViewModel.reportFailure]. BACK cierra primero la confirmación de
 * salida y, si no hay, vuelve al menú lateral, igual que IZQUIERDA desde la tarjeta del código.
 */
@Composable
fun PairingScreen(
    pairingViewModel: PairingViewModel,
    settingsRepository: SettingsRepository,
    onListAdded: () -> Unit,
    onEpgAdded: () -> Unit,
    onEscapeToRail: () -> Unit,
    showExitConfirm: Boolean,
    onDismissExitConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val uiState by pairingViewModel.uiState.collectAsState()
    val isPro by settingsRepository.isPro.collectAsState(initial = false)
    val deviceCode = remember { settingsRepository.deviceCode() }
    val pairingFocus = remember { FocusRequester() }
    val manualFocus = remember { FocusRequester() }
    var pairingFocused by remember { mutableStateOf(false) }
    BackHandler {
        if (showExitConfirm) onDismissExitConfirm() else onEscapeToRail()
    }

    // Empieza a emparejar al mostrarse. Se recoge después de startPairing, así un Ready que quedó
    // de una visita anterior no se guarda otra vez.
    LaunchedEffect(Unit) {
        pairingViewModel.startPairing()
        runCatching { pairingFocus.requestFocus() }
        pairingViewModel.uiState.collect { state ->
            when (val payload = (state as? PairingUiState.Ready)?.payload) {
                is PairingPayload.List ->
                    if (settingsRepository.addList(payload.source)) onListAdded()
                    else pairingViewModel.reportFailure(listLimitReachedMessage(settingsRepository.isPro.first()))
                is PairingPayload.Epg ->
                    if (settingsRepository.addEpgSource(payload.url)) onEpgAdded()
                    else pairingViewModel.reportFailure(epgLimitReachedMessage(settingsRepository.isPro.first()))
                null -> Unit
            }
        }
    }

    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = modifier
            .padding(24.dp)
            // IZQUIERDA fuera de la sección vuelve al menú lateral en lugar de mover el foco.
            .focusProperties {
                exit = { direction ->
                    if (direction == FocusDirection.Left) {
                        onEscapeToRail()
                        FocusRequester.Cancel
                    } else FocusRequester.Default
                }
            }
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.surface, shape)
                .border(
                    width = if (pairingFocused) 2.dp else 1.dp,
                    color = if (pairingFocused) Color.White else MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                    shape = shape
                )
                .focusRequester(pairingFocus)
                .onFocusChanged { pairingFocused = it.isFocused }
                .focusProperties { right = manualFocus }
                .focusable()
                .padding(20.dp)
        ) {
            Text("Vincular TV", color = MaterialTheme.colorScheme.onSurface, style = CARD_TITLE_STYLE)
            Spacer(Modifier.height(6.dp))
            Text("Introduce este código en tu móvil para enviar una lista M3U, Xtream Codes o una guía EPG.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(20.dp))
            Text((uiState as? PairingUiState.ShowingCode)?.code ?: deviceCode, color = Accent, style = MaterialTheme.typography.displayMedium)
            Spacer(Modifier.height(16.dp))
            val status = when (val state = uiState) {
                is PairingUiState.Connecting -> state.message
                is PairingUiState.ShowingCode -> "Esperando a que el móvil envíe una lista…"
                is PairingUiState.Ready -> "Guardando…"
                is PairingUiState.Error -> state.message
            }
            val isError = uiState is PairingUiState.Error
            Text(status, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (isError) {
                Spacer(Modifier.height(14.dp))
                GradientButton("Reintentar", onClick = { pairingViewModel.startPairing() }, modifier = Modifier.focusProperties { up = pairingFocus; right = manualFocus })
            }
        }
        ManualEntryCard(settingsRepository, { onListAdded() }, onEpgAdded, isPro, manualFocus, pairingFocus, Modifier.weight(1f))
    }
}
