/*
 * Draws a channel logo inside a fixed-size rounded box, loading it from a URL with Coil.
 * ChannelLogo picks the path, and FallbackIcon serves three cases: no usable URL, loading in
 * progress, and load failure.
 */
package com.lorbevan.tv.ui.common

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import coil3.compose.SubcomposeAsyncImage

@Composable
fun ChannelLogo(
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A null, empty or whitespace-only URL skips the request entirely and shows the fallback
        // at once.
        if (url.isNullOrBlank()) {
            FallbackIcon(size)
        } else {
            // On error the URL and throwable are logged, then the same fallback is shown.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(size),
                loading = { FallbackIcon(size) },
                error = {
                    Log.w("ChannelLogo", "Failed to load [$url]", it.result.throwable)
                    FallbackIcon(size)
                },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun FallbackIcon(size: Dp) {
    // The icon takes 55% of the box, so a 48 dp logo gets a 26.4 dp icon with margin inside the
    // rounded corners.
    Icon(
        imageVector = Icons.Default.LiveTv,
        contentDescription = null,
        modifier = Modifier.size(size * 0.55f),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
