/*
 * Draws a pill-shaped button by painting the gradient on an outer Box and placing a tv Button with
 * a transparent container inside it. The Button handles focus and clicks. The outer modifier sizes
 * and positions the gradient, while buttonModifier goes only to the inner Button.
 */
package com.lorbevan.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

/**
 * Pill-shaped button with an Accent to AccentSecondary gradient painted
 * behind a transparent tv Button.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    buttonModifier: Modifier = Modifier
) {
    // The gradient goes from Accent at the top-left to AccentSecondary at the bottom-right and is
    // rebuilt on every recomposition.
    val gradient = Brush.linearGradient(colors = listOf(Accent, AccentSecondary))
    // A 999.dp radius exceeds half of any normal height, so the corners clamp to fully rounded
    // ends.
    Box(
        modifier = modifier.background(gradient, RoundedCornerShape(999.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The transparent container lets the Box gradient show through, and the content is always
        // white.
        Button(
            onClick = onClick,
            modifier = buttonModifier,
            colors = ButtonDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = Color.White
            )
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its 8.dp gap appear only when an icon is given, so text-only
                // buttons have no leading space.
                if (icon != null) {
                    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text(text, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
