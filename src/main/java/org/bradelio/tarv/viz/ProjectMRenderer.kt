package org.bradelio.tarv.viz

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * libprojectM renderer. Runs on the GLSurfaceView's GL thread.
 */
class ProjectMRenderer(private val context: Context) : GLSurfaceView.Renderer {

    @Volatile var handle: Long = 0L
        private set

    private var presets: List<File> = emptyList()
    var currentIndex = 0
        private set
    @Volatile var currentName: String = ""
        private set
    private var lastT = 0L
    private val pcmBuf = ShortArray(1024)

    /** Preset index to open on first surface. Set before creation. */
    @Volatile var startIndex: Int = 0

    /** Preset to open on first surface. Overrides [startIndex]. */
    @Volatile var startName: String? = null

    /** Locked/fullscreen: don't auto-advance when a preset fails. */
    @Volatile var locked: Boolean = false

    private var frameCount = 0

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        handle = NativeBridge.create()
        Log.i(Viz.TAG, "viz onSurfaceCreated handle=$handle")
        presets = PresetStore.ensure(context)
        lastT = System.nanoTime()
        // Zero means native create failed; presets are still scanned, but no preset is loaded and
        // every later native call is skipped.
        if (handle == 0L) return  // native create failed
        val named = startName
        when {
            // A start name wins over startIndex; a name not in the list loads the bundled preset
            // instead.
            named != null -> loadByName(named)
            presets.isNotEmpty() -> loadAt(startIndex)
            else -> loadFallback()
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        if (handle != 0L) NativeBridge.setWindowSize(handle, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        if (handle == 0L) return

        // Preset failed — auto-advance so it doesn't stick forever.
        // Never swap away on its own when the user pinned this one (lock, fullscreen).
        if (NativeBridge.consumePresetFailed() && !locked) loadAt(currentIndex + 1)

        val now = System.nanoTime()
        // Frame time in seconds, clamped to 1–100 ms, so a 2 s stall feeds tick 0.1 rather than
        // 2.0.
        val dt = ((now - lastT) / 1_000_000_000.0).coerceIn(0.001, 0.1)
        lastT = now

        Viz.analyzer.tick(dt)   // smoothing runs on the render thread

        // Drain the most recent samples straight into projectM
        val n = Viz.pcmRing.readLatest(pcmBuf, 512)
        // The count is passed with a channel count of 2, so ring data is handed over as stereo.
        if (n > 0) NativeBridge.addPcmInt16(handle, pcmBuf, n, 2)

        // Heartbeat log every 120 frames
        if (++frameCount % 120 == 0) {
            val analyzer = Viz.analyzer
            Log.i(Viz.TAG, "viz pcm=%d loud=%.2f bass=%.2f pulse=%.2f preset=%s".format(
                n, analyzer.loud, analyzer.bass, analyzer.pulse,
                currentName.take(36)))
        }

        NativeBridge.renderFrame(handle)
    }

    fun switchBy(delta: Int) { loadAt(currentIndex + delta) }

    private fun loadAt(i: Int) {
        if (presets.isEmpty() || handle == 0L) return
        // Wraps both ways: with 5 presets, -1 becomes 4 and 5 becomes 0.
        currentIndex = ((i % presets.size) + presets.size) % presets.size
        val f = presets[currentIndex]
        NativeBridge.loadPreset(handle, f.absolutePath, /*smooth=*/true)
        currentName = f.nameWithoutExtension
    }

    /** Load by file name; unknown names fall back to the built-in preset. */
    fun loadByName(name: String) {
        val i = presets.indexOfFirst { it.nameWithoutExtension == name }
        if (i >= 0) loadAt(i) else loadFallback()
    }

    private fun loadFallback() {
        // The bundled preset is copied from assets to a real file because native code loads it by
        // path; a failed copy is ignored and the load still uses this path.
        val dst = File(context.filesDir, "presets/city-lights-2.milk")
        runCatching {
            context.assets.open("presets/city-lights-2.milk").use { inp ->
                dst.parentFile?.mkdirs()
                FileOutputStream(dst).use { inp.copyTo(it) }
            }
        }
        NativeBridge.loadPreset(handle, dst.absolutePath, false)
        currentName = "city-lights-2"
    }

    fun release() {
        if (handle != 0L) { NativeBridge.destroy(handle); handle = 0L }
    }
}
