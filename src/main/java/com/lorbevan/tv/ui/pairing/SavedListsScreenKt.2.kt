package com.lorbevan.tv.ui.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.lorbevan.tv.TvApplication
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.ui.theme.GradientButton
import com.lorbevan.tv.ui.theme.errorColor
import kotlinx.coroutines.launch

@Composable
@Suppress("UNUSED_PARAMETER")
private fun EpgListsCard(
    onEnableProFeature: () -> Unit,
    initialFocus: FocusRequester,
    validateLists: suspend (List<com.lorbevan.tv.data.pairing.model.PairingList>) -> Unit,
    triggerValidation: Boolean,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
) {
    val context = LocalContext.current
    val app = context.applicationContext as TvApplication
    val repository = app.settingsRepository
    val scope = rememberCoroutineScope()
    val isPro = app.currentSettings.isPro
    val epgSources by remember { repository.epgSourcesFlow }.collectAsState(initial = emptyList())

    // One requester per source, rebuilt whenever the source count changes, so indexes always line
    // up with epgSources.
    val rowFocus = remember(epgSources.size) {
        List(epgSources.size) { FocusRequester() }
    }

    ListsCard(
        title = "Lista EPG",
        subtitle = "Ejemplo: https://lists.example/iptv/epg1.xml.gz",
        badge = {
            if (isPro) {
                // Shows the source count against 2, and only for Pro users.
                Text(
                    text = "${epgSources.size} / 2",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        modifier = Modifier.focusProperties {
            up = focusUp
            // Down from the card goes to the first row's requester if there is one, else straight
            // to focusDown, so an empty list is skipped.
            down = rowFocus.firstOrNull() ?: focusDown
            right = initialFocus
        }
    ) {
        if (!isPro) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "La guía EPG es una función Pro.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // The upgrade button takes the first row's focus slot when one exists
                GradientButton("Hazte Pro", onClick = onEnableProFeature, modifier = rowFocus.firstOrNull()?.let {
                    Modifier
                        .focusRequester(it)
                        .focusProperties { up = focusUp }
                } ?: Modifier)
            }
        } else {
            if (epgSources.isEmpty()) {
                Text(
                    text = "Sin fuentes todavía.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                epgSources.forEachIndexed { index, source ->
                    if (index > 0) RowDivider()
                    // Keyed on source so each row keeps the same delete lambda across
                    // recompositions; the launch runs in this composable's scope and is cancelled
                    // if the card leaves composition.
                    val onDelete: () -> Unit = remember(scope, repository, source) {
                        {
                            scope.launch {
                                repository.removeEpgSource(source)
                            }
                        }
                    }
                    // Rows form a vertical chain. With 3 sources, row 0 goes up to focusUp and
                    // down to row 1, row 1 links to rows 0 and 2, and row 2 has no down override.
                    CompactEpgRow(
                        source = source,
                        onDelete = onDelete,
                        rowFocusRequester = rowFocus.getOrNull(index),
                        upTarget = if (index == 0) focusUp else rowFocus[index - 1],
                        downTarget = if (index == epgSources.lastIndex) null else rowFocus[index + 1]
                    )
                }
            }
        }
    }
}

@Composable
private fun CompactEpgRow(
    source: EpgSource,
    onDelete: () -> Unit,
    rowFocusRequester: FocusRequester?,
    upTarget: FocusRequester,
    downTarget: FocusRequester?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = source.name,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(12.dp))
        // Rebuilt only when the requester or a neighbour changes, so the focus links stay current
        // after a delete.
        val rowFocusModifier = remember(rowFocusRequester, upTarget, downTarget) {
            Modifier
                .let { if (rowFocusRequester != null) it.focusRequester(rowFocusRequester) else it }
                .focusProperties {
                    up = upTarget
                    // Down is only overridden when a next row exists; the last row falls back to
                    // default focus search rather than focusDown.
                    if (downTarget != null) {
                        down = downTarget
                    }
                }
        }
        RowTextButton(
            text = "Eliminar",
            color = errorColor,
            onClick = onDelete,
            modifier = rowFocusModifier
        )
    }
}
