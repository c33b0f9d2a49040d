// Stand-in for the device around TARV under Robolectric: a fresh process, the media provider and
// the cover-art servers, the system's half of binding the playback service, and a user who allows
// the permission request.
package org.bradelio.tarv.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.bradelio.tarv.playback.PlaybackService
import org.bradelio.tarv.ui.UserStations
import org.bradelio.tarv.viz.PresetStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object TarvHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<PlaybackService>? = null

    /** Sets up the device's part; call before the app is granted access. */
    fun install(): PlaybackService {
        freshProcess()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        CoverArtStandIn.start(File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"))
        return bindPlaybackService()
    }

    /** Robolectric keeps statics from one launch to the next; a device starts a new process. */
    private fun freshProcess() {
        for ((owner, field) in listOf(UserStations to "prefs", PresetStore to "presets")) {
            val f = owner.javaClass.getDeclaredField(field).apply { isAccessible = true }
            f.set(owner, if (field == "prefs") null else emptyList<File>())
        }
    }

    /** What the system does when the app binds the session service; the last launch's service ends first. */
    private fun bindPlaybackService(): PlaybackService {
        service?.destroy()
        val cn = ComponentName(app, PlaybackService::class.java)
        val created = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }.get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, created.onBind(intent))
        return created
    }

    /** The user taps "Allow" on the app's pending permission request. */
    fun allow(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val names = request.requestedPermissions
        shadowOf(app).grantPermissions(*names)
        activity.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
    }
}
