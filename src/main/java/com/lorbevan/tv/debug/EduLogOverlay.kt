package com.lorbevan.tv.debug

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed 12 dp vertical gap, usable directly as item content in a lazy list.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }
