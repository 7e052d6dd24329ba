/*
 * Holds ready-made composable lambdas for the items of a lazy list: spacers, dividers, headers
 * with icons for the Audio, Imagen, Buffer and Info sections, a hint row and a web info stat. Each
 * is a LazyItemScope extension, so callers can pass it straight in as item content.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme

/**
 * Every value is a fixed lambda that captures no state, so one instance can be reused across
 * recompositions.
 */
object SidePanelItems {
    val spacer1: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(16.dp)) }
    val divider1: @Composable (LazyItemScope.() -> Unit) = { SectionDivider() }
    val audioHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Audio", Icons.AutoMirrored.Filled.VolumeUp) }
    val divider2: @Composable (LazyItemScope.() -> Unit) = { SectionDivider() }
    val imageHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Imagen", Icons.Default.AspectRatio) }
    val divider3: @Composable (LazyItemScope.() -> Unit) = { SectionDivider() }
    val bufferHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Buffer", Icons.Default.NetworkCheck) }
    /**
     * Placed after the buffer header, this hint says that a change takes effect after reloading
     * the channel.
     */
    val hintRow: @Composable (LazyItemScope.() -> Unit) = { HintRow("Recarga el canal al cambiarlo") }
    val divider4: @Composable (LazyItemScope.() -> Unit) = { SectionDivider() }
    val infoHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Info", Icons.Default.Info) }
    /**
     * Only the font size is overridden, set to 12 sp on the theme's bodyMedium style.
     */
    val webStat: @Composable (LazyItemScope.() -> Unit) = { InfoStat("Web oficial", "www.streamapp.example", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp)) }
    val spacer2: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(16.dp)) }
}
