package org.bradelio.tarv.viz

import android.content.Context
import android.opengl.GLSurfaceView

/**
 * A GLSurfaceView running libprojectM in ES 3.0, rendered continuously.
 */
class VisualizerView(context: Context) : GLSurfaceView(context) {
    val renderer: ProjectMRenderer = ProjectMRenderer(context)
    /**
     * Guards repeated calls so the renderer is released once per pause and the GL thread resumed
     * once.
     */
    private var resumed = false

    init {
        setEGLContextClientVersion(3)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    // GL-thread-only work is queued onto the GL thread via queueEvent().
    fun nextPreset() = queueEvent { renderer.switchBy(+1) }
    fun prevPreset() = queueEvent { renderer.switchBy(-1) }
    /** Load a preset by file name (GL thread). */
    fun loadPreset(name: String) = queueEvent { renderer.loadByName(name) }
    /**
     * Set directly rather than queued because locked is volatile.
     */
    fun setLocked(v: Boolean) { renderer.locked = v }

    override fun onResume() {
        if (resumed) return
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        if (!resumed) return
        // Destroy GL resources on the GL thread *before* the surface goes away.
        queueEvent { renderer.release() }
        super.onPause()
        resumed = false
    }
}
