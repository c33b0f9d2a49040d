/*
 * Drives ProjectMRenderer through its GL callbacks with null GL arguments. It checks preset
 * loading, wrap-around switching, loads by name, the fallback for unknown names, skipping presets
 * that fail, and the lock. A second test feeds a loud square wave to Viz and checks that CrtState
 * takes its levels from the analyzer and that its transition value falls over time.
 */
package org.bradelio.tarv.viz

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipInputStream
import org.bradelio.tarv.ui.CrtState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The projectM renderer driven as the GL thread would, over the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class RendererTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun presetsLoadSwitchFallBackAndSkipFailures() {
        // Robolectric keeps statics, but filesDir is new per test.
        PresetStore::class.java.getDeclaredField("presets").apply { isAccessible = true }.set(PresetStore, emptyList<File>())
        NativeBridge.consumePresetFailed() // clear a failure left by an earlier test
        val zipped = ZipInputStream(app.assets.open("presets.zip")).use { z ->
            generateSequence { z.nextEntry }.map { File(it.name).nameWithoutExtension }.toList()
        }
        val r = ProjectMRenderer(app)
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, 640, 360)
        r.onDrawFrame(null)
        val names = PresetStore.allNames(app)
        // The preset list is exactly the set of entry names in the bundled zip.
        assertEquals(zipped.sorted(), names.sorted())
        assertEquals(names[0], r.currentName)
        assertFalse(NativeBridge.consumePresetFailed())

        // Switching wraps both ways: -1 from index 0 goes to the last preset, and +1 from there
        // returns to 0.
        r.switchBy(-1)
        assertEquals(names.size - 1, r.currentIndex)
        assertEquals(names.last(), r.currentName)
        r.switchBy(1)
        assertEquals(0, r.currentIndex)

        r.loadByName(names[2])
        assertEquals(2 to names[2], r.currentIndex to r.currentName)
        // An unknown name falls back to "city-lights-2", which is copied from the assets into
        // filesDir.
        r.loadByName("no-such-preset")
        assertEquals("city-lights-2", r.currentName)
        assertFalse(NativeBridge.consumePresetFailed()) // the bundled preset was copied out and loads
        assertEquals(app.assets.open("presets/city-lights-2.milk").reader().readText(),
            File(app.filesDir, "presets/city-lights-2.milk").readText())

        // A corrupt file: the next frame detects the failure and returns to the previous preset,
        // index 2.
        File(app.filesDir, "presets/${names[1]}.milk").writeText("not a preset\n")
        r.loadByName(names[1])
        r.onDrawFrame(null)
        assertEquals(2 to names[2], r.currentIndex to r.currentName)
        r.onDrawFrame(null) // the failure is reported once: no second skip
        assertEquals(2, r.currentIndex)
        // When locked, the renderer stays on names[1] despite the failure.
        r.locked = true
        r.loadByName(names[1])
        r.onDrawFrame(null)
        assertEquals(1 to names[1], r.currentIndex to r.currentName)
        r.release()
    }

    @Test fun crtFadeAndLevels() {
        // The square wave flips every 200 samples, fed as 2048 stereo frames.
        Viz.onPcm(ShortArray(4096) { if (it / 200 % 2 == 0) 20000 else -20000 }, 2048, 2)
        Viz.analyzer.tick(0.05)
        val crt = CrtState()
        crt.tick(0.5f)
        // Without fire(), trans stays 0.
        assertEquals(0f, crt.trans)
        assertTrue(crt.loud > 0f && crt.bass > 0f)
        assertEquals(Viz.analyzer.loud.toFloat() to Viz.analyzer.bass.toFloat(), crt.loud to crt.bass)
        crt.fire(7f, 2f)
        crt.tick(1f)
        // After 1 s, trans is 0.5; after a further 1.5 s, it is back to 0.
        assertEquals(0.5f, crt.trans, 1e-6f)
        crt.tick(1.5f)
        assertEquals(0f, crt.trans)
    }
}
