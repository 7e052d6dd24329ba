package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.data.model.AccountStatus
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SavedPlaylist
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Draws one saved list: the rename field or the name with its source label, the action
// buttons and, for Xtream lists, the account info below.
@Composable
private fun CompactListRow(
    list: SavedPlaylist,
    accountInfo: XtreamAccountInfo?,
    isSelected: Boolean,
    isRenaming: Boolean,
    onStartRename: () -> Unit,
    onConfirmRename: (String) -> Unit,
    onToggleSelected: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onReload: () -> Unit,
    rowFocusRequester: FocusRequester,
    upTarget: FocusRequester,
    downTarget: FocusRequester
) {
    val colors = MaterialTheme.colorScheme

    // Estabiliza el lambda de bloqueo de foco: solo se recrea cuando cambian los
    // requesters, no en cada recomposición.
    val noHop = remember(upTarget, downTarget) {
        // Typed explicitly so remember returns the lambda itself. Every focusable in the row
        // applies it, so D-pad up and down from any button jump to upTarget and downTarget instead
        // of the nearest control on screen.
        val block: androidx.compose.ui.focus.FocusProperties.() -> Unit = {
            up = upTarget
            down = downTarget
        }
        block
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isRenaming) {
                // Keyed on list.id so the buffer starts from the current name and resets if this
                // slot shows another list. Leaving rename mode drops it, so the next rename starts
                // again from list.name.
                var editValue by remember(list.id) { mutableStateOf(list.name) }
                BasicTextField(
                    value = editValue,
                    onValueChange = { editValue = it },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, colors.primary, RoundedCornerShape(8.dp))
                        .background(com.lorbevan.tv.ui.theme.background, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .focusRequester(rowFocusRequester)
                        .focusProperties(noHop),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = colors.onSurface,
                        fontSize = 15.sp
                    ),
                    singleLine = true,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.primary)
                )
                Spacer(Modifier.width(12.dp))
                // Sends the buffer exactly as typed, without trimming.
                RowTextButton(text = "Guardar", color = colors.primary, onClick = { onConfirmRename(editValue) }, modifier = Modifier.focusProperties(noHop))
            } else {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = list.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(8.dp))
                    // No else branch, so adding a new PlaylistSource kind needs a label here
                    // before this compiles.
                    val typeLabel = when (list.source) {
                        is PlaylistSource.M3u -> "M3U"
                        is PlaylistSource.Xtream -> "XTREAM"
                        is PlaylistSource.Raw -> "PRUEBA"
                    }
                    Text(text = typeLabel, color = colors.primary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.width(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    RowTextButton(
                        text = "Recargar",
                        color = colors.onSurfaceVariant,
                        onClick = onReload,
                        modifier = Modifier.focusRequester(rowFocusRequester).focusProperties(noHop)
                    )
                    RowTextButton(text = "Renombrar", color = colors.onSurfaceVariant, onClick = onStartRename, modifier = Modifier.focusProperties(noHop))
                    RowTextButton(text = "Eliminar", color = com.lorbevan.tv.ui.theme.errorColor, onClick = onDelete, modifier = Modifier.focusProperties(noHop))
                    // Reports the opposite of the current selection; the caller owns the new
                    // value.
                    SelectToggleButton(selected = isSelected, onClick = { onToggleSelected(!isSelected) }, modifier = Modifier.focusProperties(noHop))
                }
            }
        }

        // Shown only for Xtream lists outside rename mode; with no account info loaded nothing is
        // drawn.
        if (!isRenaming && list.source is PlaylistSource.Xtream && accountInfo != null) {
            Spacer(Modifier.height(8.dp))
            XtreamAccountInfoRow(accountInfo)
        }
    }
}

@Composable
private fun XtreamAccountInfoRow(info: XtreamAccountInfo) {
    val colors = MaterialTheme.colorScheme
    // Any other status, UNLIMITED included, uses the neutral color.
    val statusColor = when (info.status) {
        AccountStatus.ACTIVE, AccountStatus.TRIAL -> colors.primary
        AccountStatus.BANNED, AccountStatus.DISABLED -> com.lorbevan.tv.ui.theme.errorColor
        else -> colors.onSurfaceVariant
    }

    // Remembered so it is not rebuilt on every recomposition; a later locale change is not picked
    // up while this row stays composed.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(10.dp))
            .border(1.dp, colors.outline.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Expiry
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Expiración: ", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // Order matters. UNLIMITED always shows "Ilimitada". Otherwise a known expiryMs is
            // formatted, expDate of -1 shows "Nunca", and anything else shows "N/A".
            val expText = if (info.status == AccountStatus.UNLIMITED) "Ilimitada" 
                         else info.expiryMs?.let { dateFormat.format(Date(it)) } 
                         ?: if (info.expDate == -1L) "Nunca" else "N/A"
            
            val days = info.daysLeft()
            // UNLIMITED is checked first so it wins over any day count. Otherwise, 5 days (or a
            // negative count) is error red, 20 is gold, 30 or more is the normal color, and null
            // is neutral.
            val expColor = when {
                info.status == AccountStatus.UNLIMITED -> colors.primary
                days == null -> colors.onSurfaceVariant
                days < 7 -> com.lorbevan.tv.ui.theme.errorColor
                days < 30 -> com.lorbevan.tv.ui.theme.accentGold
                else -> colors.onSurface
            }
            
            Text(
                text = expText,
                color = expColor,
                style = MaterialTheme.typography.labelSmall
            )
        }
        
        // Active Conns
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or 0 limit prints "N/A"; 1 active of 2 prints "1 / 2".
            val maxC = info.maxConnections ?: 0
            Text(
                text = "Conexiones activas: ${info.activeCon} / ${if (maxC == 0) "N/A" else maxC}",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        
        // Status Badge
        Box(
            modifier = Modifier
                .background(statusColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = info.status.label.uppercase(),
                color = statusColor,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun RowTextButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }

    val buttonShape = RoundedCornerShape(10.dp)

    // The caller's modifier comes first so its focusRequester and focusProperties reach the focus
    // node added by clickable. onFocusChanged also precedes clickable so it sees that node's
    // focus.
    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .border(1.dp, Color.Transparent, buttonShape)
            .clip(buttonShape)
            .background(if (isFocused) color.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The given color shows only while focused; unfocused text always uses onSurface, so
        // Eliminar turns red only under focus.
        Text(text = text, color = if (isFocused) color else MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
private fun SelectToggleButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    var isFocused by remember { mutableStateOf(false) }

    val buttonShape = RoundedCornerShape(10.dp)

    // Same modifier order as RowTextButton, for the same focus reasons.
    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .border(1.dp, Color.Transparent, buttonShape)
            .clip(buttonShape)
            .background(if (isFocused) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (selected) "Seleccionado" else "Seleccionar",
            color = if (isFocused) colors.primary else colors.onSurfaceVariant
        )
    }
}

/**
 * Shown when there are no saved lists.
 */
@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "No hay listas aún", color = colors.onSurface.copy(alpha = 0.9f))
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Vuelve a 'Vincular TV' para añadir nuevas listas.",
                color = colors.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun InfoCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    titleColor: Color = MaterialTheme.colorScheme.onSurface
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(18.dp)
    ) {
        Text(text = title, color = titleColor)
        Spacer(Modifier.height(8.dp))
        Text(
            text = body,
            color = colors.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
