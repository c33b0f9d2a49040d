package org.bradelio.tarv.ui

import androidx.compose.ui.graphics.Color

object TarvColors {
    /**
     * Values are 0xAARRGGBB; the FF alpha byte makes every color fully opaque.
     */
    val accent = Color(0xFFFF8A00)
    // Glow for focused controls.
    val OrangeGlow = Color(0xFFFFB152)
    // Accent for radio elements.
    val RadioCyan = Color(0xFF00C8C8)
    // Favorites accent.
    val Heart = Color(0xFFFF2D55)

    val bg = Color(0xFF0E1116)      // background
    val Panel = Color(0xFF161B22)   // panel
    val Line = Color(0xFF222C38)    // divider
    val onBg = Color(0xFFD8DEE9)    // primary text
    // Inactive/dim UI text.
    val dim = Color(0xFF8B98A9)
}
