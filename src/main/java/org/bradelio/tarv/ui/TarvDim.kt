package org.bradelio.tarv.ui

/*
 * Alpha levels for dimmed UI elements.
 */
object TarvDim {
    /**
     * Alpha multipliers between 0 and 1; lower values dim more.
     */
    const val FADE = 0.80f
    const val MENU = 0.88f
    const val TRACKS = 0.55f
}
