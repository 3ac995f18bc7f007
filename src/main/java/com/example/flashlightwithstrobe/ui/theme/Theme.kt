/*
 * Wraps the given composable content in MaterialTheme, keeping its default colors, typography and
 * shapes.
 */
package com.example.flashlightwithstrobe.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FlashlightWithStrobeTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
