/*
 * Drives MainActivity under Robolectric through whole user tasks: the access gate, adding
 * stations, tuning a local stream, liking its title, browsing saved tracks, picking presets and
 * casting to a second display. Each test gets a fresh host from the onFreshHost rule and opens the
 * main screen by granting access. It clicks by visible text and waits with step and until.
 * IcyTestServer serves the stream that an added station points at.
 */
package org.bradelio.tarv

import android.Manifest
import android.content.ContentValues
import android.hardware.display.DisplayManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import java.io.File
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.playback.LiveRecorder
import org.bradelio.tarv.record.normTitle
import org.bradelio.tarv.stubs.TarvHost
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.OverlayState
import org.bradelio.tarv.ui.TarvColors
import org.bradelio.tarv.ui.UserStations
import org.bradelio.tarv.ui.VizPresentation
import org.bradelio.tarv.viz.VisualizerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** The jobs a user reaches from MainActivity, through the app as it joins itself. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The compose rule carries no annotation of its own; onFreshHost wraps it, and host is the
     * rule JUnit applies.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val host = onFreshHost(compose)
    /**
     * The one title listed is the one the tuning test waits for on screen.
     */
    private val station = IcyTestServer(8192, listOf("Northern Static - Glass Harbour"))

    @After fun tearDown() {
        // LiveRecorder is shared across tests, so it is stopped here along with the server each
        // test's station used.
        LiveRecorder.stop()
        station.close()
    }

    private fun open() {
        compose.step()
        // Granting access replaces the access gate; until then waits for the bottom bar's Stations
        // label.
        TarvHost.allow(compose.activity)
        compose.until { "Stations" in compose.screenTexts() }
    }

    private fun click(text: String) {
        // Invokes the node's click action directly, with no touch input, then steps.
        // onNodeWithText fails unless exactly one node matches the text.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.step()
    }

    private fun colorOf(text: String): Color {
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout. single() fails unless there
        // is exactly one, and crtText's colour is read back from its style.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.single().layoutInput.style.color
    }

    /**
     * A track saved under Music/TARV/<album> counts toward the station whose name is the album, as
     * the menu counts show.
     */
    private fun saveTrack(title: String, album: String) = TarvHost.app.contentResolver.insert(
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.mp3")
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/TARV/$album")
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, "Artist of $title")
            put(MediaStore.Audio.Media.ALBUM, album)
        },
    )

    private fun addStation(name: String, url: String) {
        click("+")
        compose.onNode(hasText("Name")).performTextInput(name)
        compose.onNode(hasText("URL")).performTextInput(url)
        click("Add")
    }

    @Test fun accessGateAsksOnceThenShowsTheMainScreen() {
        compose.step()
        assertEquals(listOf("TARV", "Audio access required (Music/TARV/)", "Grant access"), compose.screenTexts())
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked)
        TarvHost.allow(compose.activity)
        compose.until { "Stations" in compose.screenTexts() }
        assertFalse("Grant access" in compose.screenTexts())
    }

    @Test fun stationMenuCountsSavedTracksAndAddedStationsPersist() {
        saveTrack("Glass Harbour", "SomaFM Groove Salad")
        open()
        // A blank name and a whitespace URL trim to empty, so nothing is added, as checked against
        // UserStations below.
        addStation("", "   ")
        addStation("Local Test", station.url)
        click("Stations")
        val menu = compose.onNode(hasScrollAction())
        // Menu rows read name, saved count in parentheses, then a tag: the seed's genre, or custom
        // for added stations.
        compose.onNodeWithText("Radio Paradise — Main  (0)  ·  Eclectic").assertExists()
        // The second seed station is the one named like the saved track's album, so its count is
        // 1.
        menu.performScrollToIndex(1)
        compose.onNodeWithText("SomaFM Groove Salad  (1)  ·  Ambient").assertExists()
        // Added stations follow the seeds, so index SeedStations.stations.size is the first one
        // added.
        menu.performScrollToIndex(SeedStations.stations.size)
        compose.onNodeWithText("Local Test  (0)  ·  custom").assertExists()
        // The blank URL added nothing.
        assertEquals(listOf("Local Test"), UserStations.all.value.map { it.name })
        val stored = TarvHost.app.getSharedPreferences("tarv", 0).getStringSet("user_stations", null)
        // Each station is stored as name, URL and a format field, separated by tabs.
        assertEquals(setOf("Local Test\t${station.url}\tmp3"), stored)
    }

    @Test fun tuningAStationPlaysItAndTheHeartLikesItsTitle() {
        open()
        addStation("Local Test", station.url)
        click("Stations")
        compose.onNode(hasScrollAction()).performScrollToIndex(SeedStations.stations.size)
        click("Local Test  (0)  ·  custom")
        compose.until { "Northern Static - Glass Harbour" in compose.screenTexts() }
        // The overlay title is the part of the stream title after the separator, and the part
        // before it shows as artist.
        assertEquals(OverlayMode.LIVE to "Glass Harbour", OverlayState.current().let { it.mode to it.title })
        // The overlay (station, title, artist) shows between the now-playing row and the bottom bar.
        val bounds = { text: String -> compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot }
        // The overlay must start below the lower of the now-playing row's two text lines and end
        // above the bar.
        val below = maxOf(bounds("Northern Static - Glass Harbour").bottom, bounds("·  saved ").bottom)
        for (text in listOf("Local Test", "Glass Harbour", "Northern Static")) {
            val b = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
            assertTrue("$text at $b", b.top >= below && b.bottom <= bounds("Stations").top)
        }
        click("Stations")
        compose.onNode(hasScrollAction()).performScrollToIndex(SeedStations.stations.size)
        // The tuned station's menu row is drawn in the accent colour.
        assertEquals(TarvColors.accent, colorOf("Local Test  (0)  ·  custom"))
        click("Stations")
        compose.onNodeWithContentDescription("Like").performClick()
        // Liking writes the normalised title to a file named after the station.
        val wanted = File(TarvHost.app.filesDir, "wanted-Local Test.txt")
        compose.until { wanted.exists() }
        assertEquals(normTitle("Northern Static - Glass Harbour"), wanted.readText())
    }

    @Test fun libraryListsNewestFirstInListAndGridAndPlaysTheClickedTrack() {
        // The tracks are inserted in this order, so Newer is the later row and must be listed
        // first.
        saveTrack("Older", "Test FM")
        saveTrack("Newer", "Test FM")
        open()
        click("Library")
        compose.until { "Newer" in compose.screenTexts() }
        val texts = compose.screenTexts()
        assertTrue(texts.indexOf("Newer") < texts.indexOf("Older"))
        click("Grid")
        assertTrue(compose.screenTexts().containsAll(listOf("List", "Newer", "Older")))
        click("Newer")
        // Clicking a track switches the overlay to LIBRARY with that track's title, and the
        // playing cell turns accent.
        compose.until { OverlayState.current().mode == OverlayMode.LIBRARY }
        assertEquals("Newer", OverlayState.current().title)
        assertEquals(TarvColors.accent, colorOf("Newer"))
    }

    @Test fun presetPickerLoadsTheClickedPresetOnTheVisualizer() {
        open()
        val phone = views(compose.activity.window.decorView).filterIsInstance<VisualizerView>().single()
        // The renderer's surface-created callback is called directly with null arguments before
        // any preset is picked.
        phone.renderer.onSurfaceCreated(null, null)
        click("Presets")
        compose.until { "violet-drift" in compose.screenTexts() }
        click("violet-drift")
        compose.until { phone.renderer.currentName == "violet-drift" }
        click("Presets")
        assertEquals(TarvColors.accent, colorOf("violet-drift"))
    }

    @Test fun castShowsTheVisualizerOnThePresentationDisplayUntilStopped() {
        open()
        // Adds a second display from a qualifier string; the returned id is checked against the
        // presentation's display.
        val id = ShadowDisplayManager.addDisplay("w960dp-h540dp-land-mdpi", 2)
        compose.step()
        click("Cast")
        val display = TarvHost.app.getSystemService(DisplayManager::class.java).getDisplay(id)
        // The chooser labels each display by its name, so clicking that name starts the cast.
        click(display.name)
        val shown = ShadowDialog.getLatestDialog() as VizPresentation
        assertTrue(shown.isShowing)
        assertEquals(id, shown.display.displayId)
        // While casting the button reads Phone; clicking it dismisses the presentation and brings
        // back Cast.
        click("Phone")
        assertFalse(shown.isShowing)
        assertTrue("Cast" in compose.screenTexts())
    }

    /**
     * Walks the view tree depth first, returning the root followed by every descendant.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
