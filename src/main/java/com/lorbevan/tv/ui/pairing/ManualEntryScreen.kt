/*
 * Shows a TV card where the user enters an M3U playlist URL, Xtream Codes server credentials or,
 * on the Pro plan, an EPG guide URL, and stores it through SettingsRepository. ManualEntryCard
 * keeps the chosen mode and every field's text as remembered state. It wires a D-pad focus graph
 * out of FocusRequesters and hands the tabs to SourceTypeSwitch and SwitchOption and the inputs to
 * LabeledField. Saving first checks for blank fields, then adds the source in a coroutine. The
 * optional user agent is stored and onSaved or onEpgSaved runs only if the repository accepts the
 * source.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.ui.theme.Accent
import com.lorbevan.tv.ui.theme.AccentSecondary
import com.lorbevan.tv.ui.theme.Background
import com.lorbevan.tv.ui.theme.Border
import com.lorbevan.tv.ui.theme.GradientButton

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Estilo del título de las tarjetas de la sección "Añadir". */
internal val CARD_TITLE_STYLE = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)

/** Mensaje cuando se alcanza el máximo de listas guardadas según el plan. */
fun listLimitReachedMessage(isPro: Boolean): String =
    if (isPro) "Ya tienes las 5 listas del plan Pro. Borra alguna en \"Mis listas\" para añadir otra."
    else "Ya tienes 1 lista guardada, el máximo del plan Free. Hazte Pro para añadir hasta 5."

/** Mensaje cuando se alcanza el máximo de fuentes EPG según el plan. */
fun epgLimitReachedMessage(isPro: Boolean): String =
    if (isPro) "Ya tienes las 2 fuentes EPG del plan Pro. Borra alguna en \"Mis listas\" para añadir otra."
    else "La guía EPG es una función Pro. Hazte Pro para añadir fuentes EPG."

/**
 * Tarjeta "Introducir manualmente": lista M3U, panel Xtream Codes o, en el plan Pro,
 * la URL de una guía EPG.
 */
@Composable
fun ManualEntryCard(
    settingsRepository: SettingsRepository,
    onSaved: (PlaylistSource) -> Unit,
    onEpgSaved: () -> Unit,
    isPro: Boolean,
    focusRequester: FocusRequester,
    leftTarget: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The card starts in M3U mode. The text of every mode is kept at the same time, so switching
    // tabs does not lose what was typed in another mode.
    var mode by remember { mutableStateOf(SourceMode.M3U) }
    var m3uUrl by remember { mutableStateOf("") }
    var serverUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf("") }
    var userAgent by remember { mutableStateOf("") }
    // A null error hides the message. It is set by failed validation, by a plan limit or by an
    // exception from a callback, and it is cleared only when a save passes validation.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // This is true only while the card container itself holds focus, not one of its children. It
    // switches the border to 2dp white.
    var cardFocused by remember { mutableStateOf(false) }

    // FocusRequesters de pestañas, campos y botón para la navegación D-pad.
    val firstTabFocus = remember { FocusRequester() }
    // Some of these requesters are attached only in certain states. epgTabFocus is attached only
    // when isPro is true, the mode fields only in their own mode, and userAgentFocus only outside
    // EPG mode.
    val xtreamTabFocus = remember { FocusRequester() }
    val epgTabFocus = remember { FocusRequester() }
    val m3uFocus = remember { FocusRequester() }
    val serverFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val epgUrlFocus = remember { FocusRequester() }
    val userAgentFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }
    // Hacia dónde baja el foco desde las pestañas según el modo activo.
    val tabsDown = when (mode) {
        SourceMode.M3U -> m3uFocus
        SourceMode.XTREAM -> serverFocus
        SourceMode.EPG -> epgUrlFocus
    }

    // Cargar User-Agent guardado.
    LaunchedEffect(Unit) { userAgent = settingsRepository.userAgent.first().orEmpty() }

    val shape = RoundedCornerShape(20.dp)
    // focusRequester, onFocusChanged and focusProperties come before focusable() so that they
    // apply to this container's focus target. Padding comes before verticalScroll, so the padding
    // stays fixed and the content scrolls inside it.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(
                width = if (cardFocused) 2.dp else 1.dp,
                color = if (cardFocused) Color.White else MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                shape = shape
            )
            .focusRequester(focusRequester)
            .onFocusChanged { cardFocused = it.isFocused }
            // ← vuelve al selector de la izquierda; ↓ baja a la primera pestaña.
            .focusProperties { left = leftTarget; down = firstTabFocus }
            .focusable()
            .padding(20.dp)
            .verticalScroll(scrollState)
    ) {
        Text("Introducir manualmente", color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, style = CARD_TITLE_STYLE)
        Spacer(Modifier.height(6.dp))
        Text("Lista M3U, panel Xtream Codes o la URL de una guía EPG.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(12.dp))
        // The card's own requester is passed as upTarget, so pressing up from any tab returns
        // focus to the card container.
        SourceTypeSwitch(
            mode = mode, onChange = { mode = it }, isPro = isPro,
            m3uFocusRequester = firstTabFocus, xtreamFocusRequester = xtreamTabFocus, epgFocusRequester = epgTabFocus,
            upTarget = focusRequester, downTarget = tabsDown, leftTarget = leftTarget
        )
        Spacer(Modifier.height(12.dp))

        // Only the current mode's fields are composed. The down chains are: M3U goes tab, URL,
        // user agent, save; XTREAM goes tab, server, user, password, user agent, save; EPG goes
        // tab, URL, save.
        when (mode) {
            SourceMode.M3U -> LabeledField("URL DE LA LISTA", m3uUrl, { m3uUrl = it }, modifier = Modifier.focusRequester(m3uFocus).focusProperties { up = firstTabFocus; down = userAgentFocus; left = leftTarget })
            SourceMode.XTREAM -> {
                LabeledField("SERVIDOR", serverUrl, { serverUrl = it }, modifier = Modifier.focusRequester(serverFocus).focusProperties { up = xtreamTabFocus; down = usernameFocus; left = leftTarget })
                Spacer(Modifier.height(8.dp))
                LabeledField("USUARIO", username, { username = it }, modifier = Modifier.focusRequester(usernameFocus).focusProperties { up = serverFocus; down = passwordFocus; left = leftTarget })
                Spacer(Modifier.height(8.dp))
                LabeledField("CONTRASEÑA", password, { password = it }, modifier = Modifier.focusRequester(passwordFocus).focusProperties { up = usernameFocus; down = userAgentFocus; left = leftTarget })
            }
            SourceMode.EPG -> LabeledField("URL DE LA GUÍA EPG", epgUrl, { epgUrl = it }, modifier = Modifier.focusRequester(epgUrlFocus).focusProperties { up = epgTabFocus; down = saveFocus; left = leftTarget })
        }

        // The user agent field is left out in EPG mode. That is why the EPG URL field points down
        // straight to saveFocus and the save button's up target depends on the mode.
        if (mode != SourceMode.EPG) {
            Spacer(Modifier.height(8.dp))
            LabeledField("USER AGENT (opcional)", userAgent, { userAgent = it }, modifier = Modifier.focusRequester(userAgentFocus).focusProperties { up = if (mode == SourceMode.XTREAM) passwordFocus else m3uFocus; down = saveFocus; left = leftTarget })
        }

        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(14.dp))
        val saveLabel = if (mode == SourceMode.EPG) "Guardar fuente EPG" else "Guardar y cargar canales"
        // Validation runs synchronously before any coroutine starts. A field that is empty or only
        // whitespace sets error and returns early, and nothing is launched.
        GradientButton(saveLabel, onClick = {
            when (mode) {
                SourceMode.M3U -> {
                    if (m3uUrl.isBlank()) { error = "Introduce una URL válida."; return@GradientButton }
                    error = null
                    val source = PlaylistSource.M3u(m3uUrl.trim())
                    // If addList returns false, only the plan-limit message is shown. Neither the
                    // user agent nor onSaved is touched in that case.
                    scope.launch {
                        if (!settingsRepository.addList(source, "M3U")) { error = listLimitReachedMessage(isPro); return@launch }
                        // The user agent is stored only when it is non-blank after trimming and
                        // only after the list has been added. Emptying the field therefore leaves
                        // any stored value as it was.
                        userAgent.trim().takeIf { it.isNotEmpty() }?.let { settingsRepository.saveUserAgent(it) }
                        // Any exception thrown by onSaved is caught and its message shown in the
                        // card. If the exception has no message, the fixed fallback text is used.
                        runCatching { onSaved(source) }.onFailure { error = it.message ?: "No se pudo cargar la lista." }
                    }
                }
                SourceMode.XTREAM -> {
                    if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
                        error = "Rellena servidor, usuario y contraseña."; return@GradientButton
                    }
                    error = null
                    // All three credentials are trimmed. For example, " user " is stored as
                    // "user".
                    val source = PlaylistSource.Xtream(serverUrl.trim(), username.trim(), password.trim())
                    scope.launch {
                        if (!settingsRepository.addList(source, "Xtream Codes")) { error = listLimitReachedMessage(isPro); return@launch }
                        userAgent.trim().takeIf { it.isNotEmpty() }?.let { settingsRepository.saveUserAgent(it) }
                        runCatching { onSaved(source) }.onFailure { error = it.message ?: "No se pudo cargar la lista." }
                    }
                }
                SourceMode.EPG -> {
                    if (epgUrl.isBlank()) { error = "Introduce una URL válida."; return@GradientButton }
                    error = null
                    val url = epgUrl.trim()
                    scope.launch {
                        // The EPG URL field is cleared only after the repository accepts the
                        // source. The limit message comes from epgLimitReachedMessage, which
                        // covers both the Pro cap and the Free case.
                        if (!settingsRepository.addEpgSource(url)) { error = epgLimitReachedMessage(isPro); return@launch }
                        epgUrl = ""
                        runCatching { onEpgSaved() }.onFailure { error = it.message ?: "No se pudo descargar la guía EPG." }
                    }
                }
            }
        }, icon = Icons.Default.Save, modifier = Modifier.focusRequester(saveFocus).focusProperties { up = if (mode == SourceMode.EPG) epgUrlFocus else userAgentFocus; left = leftTarget })
    }
}

/** Campo de texto de solo lectura hasta pulsar OK/Intro: entonces se vuelve editable y abre el
 *  teclado; al perder el foco vuelve a solo lectura, para mover el foco con el mando sin escribir. */
@Composable
internal fun LabeledField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The controller may be null, and in that case the keyboard?.show() call below does nothing.
    val keyboard = LocalSoftwareKeyboardController.current
    // The field starts read-only, so D-pad presses move focus instead of typing until the user
    // confirms with OK or Enter.
    var editable by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value, onValueChange = onValueChange,
            readOnly = !editable,
            singleLine = true,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = modifier
                .fillMaxWidth()
                .border(if (focused) 2.dp else 1.dp, if (focused) MaterialTheme.colorScheme.primary else Border, RoundedCornerShape(10.dp))
                .background(Background, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .onFocusChanged { focused = it.isFocused; if (!it.isFocused) editable = false }
                .onPreviewKeyEvent { e ->
                    if (!editable && e.type == KeyEventType.KeyUp && (e.key == Key.DirectionCenter || e.key == Key.Enter)) {
                        editable = true; keyboard?.show(); true
                    } else false
                }
        )
    }
}

/**
 * Draws the mode tabs and tells the parent about taps through onChange. All tabs share the same up
 * and down targets. Pressing left moves M3U to leftTarget, Xtream to M3U and EPG to Xtream.
 */
@Composable
private fun SourceTypeSwitch(
    mode: SourceMode, onChange: (SourceMode) -> Unit, isPro: Boolean,
    m3uFocusRequester: FocusRequester, xtreamFocusRequester: FocusRequester, epgFocusRequester: FocusRequester,
    upTarget: FocusRequester, downTarget: FocusRequester, leftTarget: FocusRequester
) {
    // The 999dp corner radius is far larger than the row's height, so both ends of the tab row
    // render as full semicircles.
    Row(modifier = Modifier.background(Background, RoundedCornerShape(999.dp)).padding(4.dp)) {
        SwitchOption("Lista M3U", Icons.Default.Link, mode == SourceMode.M3U, { onChange(SourceMode.M3U) }, modifier = Modifier.focusRequester(m3uFocusRequester).focusProperties { up = upTarget; down = downTarget; left = leftTarget })
        SwitchOption("Xtream Cod", Icons.Default.Dns, mode == SourceMode.XTREAM, { onChange(SourceMode.XTREAM) }, modifier = Modifier.focusRequester(xtreamFocusRequester).focusProperties { up = upTarget; down = downTarget; left = m3uFocusRequester })
        // La pestaña EPG solo aparece en el plan Pro.
        if (isPro) {
            SwitchOption("EPG", Icons.Default.Schedule, mode == SourceMode.EPG, { onChange(SourceMode.EPG) }, modifier = Modifier.focusRequester(epgFocusRequester).focusProperties { up = upTarget; down = downTarget; left = xtreamFocusRequester })
        }
    }
}

/**
 * One tab of the switch. Only the selected tab gets the Accent-to-AccentSecondary gradient behind
 * its transparent button container, and its content uses onPrimary instead of onSurfaceVariant.
 */
@Composable
private fun SwitchOption(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // then() appends the gradient after the caller's focus modifiers, so the focusRequester and
    // focusProperties passed in still apply to this button.
    Button(
        onClick = onClick,
        modifier = modifier.then(if (selected) Modifier.background(Brush.linearGradient(listOf(Accent, AccentSecondary)), RoundedCornerShape(999.dp)) else Modifier),
        colors = ButtonDefaults.colors(containerColor = Color.Transparent, contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}
