package org.bradelio.tarv.ui

import android.view.Display
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of a display choice button: the display's own name.
internal class DisplayChooserLabel(
    private val display: Display,
) {
    /**
     * Receives the button's RowScope but places only the display's name in it.
     */
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        Text(display.name)
    }
}
