/*
 * Suspending wrapper that delegates preset-name lookup to PresetStore.allNames.
 */
package org.bradelio.tarv.ui

import android.content.Context
import org.bradelio.tarv.viz.PresetStore

internal suspend fun presetNames(ctx: Context): List<String> =
    PresetStore.allNames(ctx)
