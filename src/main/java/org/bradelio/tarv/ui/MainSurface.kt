/*
 * Builds the main screen and wires its bottom bar to playback, casting and the CRT effect. Each
 * panel flag and the current station live in remembered MutableState holders. The composable
 * passes those same holders into top-level functions and action objects, so writes made there
 * recompose the screen. Every tuning path ends in playLive, which plays the station, makes it
 * current, stores its URL and sets a time until which the backdrop's tear stays off. A frame loop
 * advances crtState, and both the shader and the tear read their clock from it.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.util.Haptics
import org.bradelio.tarv.viz.VisualizerView

/** Preferences key of the station tuned last. */
private const val LAST_STATION = "last_station"

/**
 * The main screen: the visualizer under a CRT backdrop, the now-playing line with the heart, and
 * the station, library and preset panels opened from the bottom bar.
 */
@Composable
fun MainSurface(model: LibraryViewModel, connection: PlaybackConnection) = TarvTheme {
    val ctx = LocalContext.current
    // This is the same preferences file that UserStations' stored set is read from in the tests,
    // and it holds LAST_STATION.
    val prefs = remember { ctx.getSharedPreferences("tarv", Context.MODE_PRIVATE) }
    val crtState = remember { CrtState() }
    val shader = remember { crtShader() }
    val tracks by model.tracks.collectAsState()
    val rec by connection.recorder.collectAsState()
    val currentId by connection.currentId.collectAsState()
    val userStations by UserStations.all.collectAsState()
    val stations = remember(userStations) { SeedStations.stations + userStations }
    // Runs once, against the stations known at first composition: a station added later doesn't
    // re-run it. A stored URL with no match leaves this null, which makes Live open the station
    // menu instead of tuning.
    val curStation = remember { mutableStateOf(stations.firstOrNull { it.url == prefs.getString(LAST_STATION, null) }) }
    val mode = remember { mutableStateOf(OverlayMode.IDLE) }
    val stationMenu = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val showPresets = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    val choosing = remember { mutableStateOf(false) }
    val grid = remember { mutableStateOf(false) }
    val presetName = remember { mutableStateOf("") }
    // Compared with crtState.time, in the seconds that the frame loop ticks. Its start value of 0
    // leaves the tear on from the first frame until a station is tuned.
    val suppressTearUntil = remember { mutableFloatStateOf(0f) }
    // Heights measured in pixels by onSizeChanged; both stay 0 until the first layout, so the
    // overlay has no padding at first.
    val bottomBarPx = remember { mutableIntStateOf(0) }
    val nowPlayingPx = remember { mutableIntStateOf(0) }
    // The phone's visualizer is kept across recompositions; it is the one VizScene hosts and the
    // one presets go to when not casting.
    val phoneView = remember { VisualizerView(ctx) }
    // The cast to ComponentActivity throws ClassCastException if this composable is hosted by any
    // other kind of context.
    val cast = remember { CastController(ctx as ComponentActivity) }
    val castState by cast.state.collectAsState()
    var presets by remember { mutableStateOf(emptyList<String>()) }
    // register runs when the effect enters composition; the CastDisposer it returns is the
    // effect's dispose handler.
    DisposableEffect(cast) { cast.register(); CastDisposer(cast) }
    // Preset names are read once off the main thread; the Presets panel shows no rows until they
    // arrive.
    LaunchedEffect(Unit) { presets = withContext(Dispatchers.IO) { presetNames(ctx) } }
    LaunchedEffect(crtState) {
        var last = 0L
        // The first frame only records its timestamp. Each later frame ticks by the elapsed
        // seconds, for example 16,666,667 ns gives about 0.0167 s. The loop ends when the effect
        // leaves composition.
        while (true) withFrameNanos { now -> if (last != 0L) crtState.tick((now - last) / 1e9f); last = now }
    }
    // Recomputed when tracks or stations change. associate keeps the last pair for a key, so two
    // stations with the same name share one count.
    val savedCounts = remember(tracks, stations) {
        stations.associate { st -> st.name to tracks.count { stationOwns(it.station, st.name) } }
    }
    val type = MaterialTheme.typography
    // Bar buttons are clickable text rather than Material buttons, drawn in the accent phosphor
    // style.
    val barButton = @Composable { label: String, onClick: () -> Unit ->
        Text(label, Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
            style = type.labelLarge.crtText(TarvColors.accent))
    }

    Box(Modifier.fillMaxSize().background(TarvColors.bg)) {
        // The backdrop tears with the beat, except just after a station was tuned; its overlay sits
        // between the now-playing row and the bottom bar.
        val overlayPadding = with(LocalDensity.current) { PaddingValues(top = nowPlayingPx.intValue.toDp(), bottom = bottomBarPx.intValue.toDp()) }
        VizScene(phoneView, Modifier.fillMaxSize().crt(crtState, shader).graphicsLayer {
            // The tear moves the whole scene sideways by pulse times 10 px, so a pulse of 0.5
            // shifts it 5 px. It stays at 0 until crtState.time passes suppressTearUntil.
            translationX = if (crtState.time > suppressTearUntil.floatValue) crtState.pulse * 10f else 0f
        }, overlayPadding)
        Column(Modifier.fillMaxSize()) {
            // The title falls back from the stream's title to the current station's name, and then
            // to the app name.
            NowPlaying(rec.nowTitle ?: curStation.value?.name ?: "TARV", rec.recording, rec.saved, rec.notice, connection, ctx,
                Modifier.onSizeChanged { nowPlayingPx.intValue = it.height })
            // This weighted spacer pushes the track list, presets and bottom bar to the bottom of
            // the screen.
            Box(Modifier.weight(1f))
            if (showTracks.value) Column(Modifier.background(TarvColors.bg.copy(alpha = TarvDim.TRACKS))) {
                barButton(if (grid.value) "List" else "Grid") { grid.value = !grid.value }
                // The callback is remembered per track list, so the index it gets refers to the
                // list being shown. Playing a track sets the mode to LIBRARY, which the Live
                // button then treats as not live.
                val play = remember(tracks) { { i: Int -> connection.playTracks(tracks, i); mode.value = OverlayMode.LIBRARY } }
                val panel = Modifier.fillMaxWidth().heightIn(max = 360.dp)
                if (grid.value) LazyVerticalGrid(GridCells.Adaptive(112.dp), panel) {
                    val cell = LibraryGridItem(tracks, currentId, play)
                    // Items are keyed by track id, so a new save that shifts positions keeps each
                    // cell's state with its track. Every cell spans one column.
                    items(tracks.size, LibraryGridKey({ _, t -> t.id }, tracks), LibraryGridSpan({ _, _, _ -> GridItemSpan(1) }, tracks),
                        LibraryGridContentType(tracks)) { i -> cell(this, i) }
                } else LazyColumn(panel) {
                    val row = LibraryBrowseItem(tracks, currentId, play)
                    items(tracks.size, LibraryBrowseKey({ _, t -> t.id }, tracks), LibraryBrowseContentType(tracks)) { i -> row(this, i) }
                }
            }
            // The presets panel has the same height cap as the track list; each row gets the
            // shared state holders so a pick can close the panel.
            if (showPresets.value) LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 360.dp).background(TarvColors.bg.copy(alpha = TarvDim.MENU)),
            ) {
                val item = StationItem(presets, cast, phoneView, crtState, ctx, presetName, showPresets)
                items(presets.size) { i -> with(item) { invoke(i) } }
            }
            Column(Modifier.fillMaxWidth().background(TarvColors.Panel).onSizeChanged { bottomBarPx.intValue = it.height }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Stations closes the track list and Library closes both other panels, while
                    // Presets closes only the track list. So the presets panel and the station
                    // menu can be open together.
                    barButton("Stations") { stationMenu.value = !stationMenu.value; showTracks.value = false }
                    barButton("+") { adding.value = true }
                    // Both the label and the captured live flag are read from mode at composition.
                    // The action therefore does what the button shows: Stop stops playback, Live
                    // tunes.
                    barButton(if (mode.value == OverlayMode.LIVE) "Stop" else "Live",
                        ToggleLiveAction(mode.value == OverlayMode.LIVE, cast, stationMenu, curStation, mode, showTracks,
                            ctx, connection, crtState, prefs, suppressTearUntil))
                    // The action keeps the station list of this composition; a later list change
                    // recomposes and builds a new one.
                    barButton("Next", NextStationAction(crtState, suppressTearUntil, stationMenu, stations, ctx, connection,
                        curStation, prefs, mode))
                    barButton("Library") { showTracks.value = !showTracks.value; stationMenu.value = false; showPresets.value = false }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    barButton("Presets") { showPresets.value = !showPresets.value; showTracks.value = false }
                    // The preset buttons act on the cast display's view while casting and on the
                    // phone's otherwise, then kick the CRT and give a haptic tick.
                    barButton("<") { activeController(cast, phoneView).prevPreset(); crtState.fire(6f); Haptics.tick(ctx) }
                    barButton(">") { activeController(cast, phoneView).nextPreset(); crtState.fire(6f); Haptics.tick(ctx) }
                    // While casting the button reads Phone and stops the cast. Otherwise it opens
                    // the display chooser.
                    barButton(if (castState is CastController.State.Casting) "Phone" else "Cast") {
                        if (castState is CastController.State.Casting) cast.stop() else choosing.value = true
                    }
                }
            }
        }
        // The menu is drawn after the main column, so it sits over the bar and panels.
        // BoxWithConstraints gives it the screen's bounds to lay out in.
        if (stationMenu.value) BoxWithConstraints(Modifier.fillMaxSize()) {
            MainSurfaceBoxContent(
                LocalDensity.current, crtState, shader, stations, savedCounts, ctx, connection, prefs, bottomBarPx,
                curStation, stationMenu, mode, showTracks, suppressTearUntil,
            ).invoke(this)
        }
        if (adding.value) AddStationDialog { adding.value = false }
        if (choosing.value) AlertDialog(
            onDismissRequest = { choosing.value = false },
            confirmButton = { TextButton({ choosing.value = false }) { Text("Close") } },
            title = { Text("Cast to") },
            text = {
                Column {
                    // Displays are queried each time the dialog composes; an empty result shows
                    // only the notice.
                    val displays = cast.displays()
                    if (displays.isEmpty()) Text("No second display")
                    // Casting starts on the phone renderer's current preset index, so the second
                    // display continues the same preset.
                    displays.forEach { d ->
                        TextButton({ cast.start(d, phoneView.renderer.currentIndex); choosing.value = false }) { DisplayChooserLabel(d)(this) }
                    }
                }
            },
        )
    }
}

/** The stream's title, the recorder's status and the heart that likes what plays. */
@Composable
private fun NowPlaying(
    title: String, recording: Boolean, saved: Int, notice: String?, connection: PlaybackConnection, ctx: Context, modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // The heart's scale starts at 1, its resting size.
    val heart = remember { Animatable(1f) }
    val type = MaterialTheme.typography
    Row(modifier.fillMaxWidth().background(TarvColors.bg.copy(alpha = TarvDim.FADE)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = type.bodyLarge.crtText(TarvColors.onBg), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The status line always shows the saved count, whether or not recording is on.
            Text((if (recording) "REC" else "not recording") + "  ·  saved $saved", style = type.bodySmall.crtText(TarvColors.dim))
            // The notice line appears only while the recorder reports a non-null notice.
            notice?.let { Text(it, style = type.bodySmall.crtText(TarvColors.OrangeGlow)) }
        }
        IconButton({
            connection.like()
            Haptics.like(ctx)
            // Once heartBurstAnimation returns, snapTo(1f) restores the resting size. A tap during
            // a burst starts another coroutine on the same Animatable, and its animation cancels
            // the running one.
            scope.launch { heartBurstAnimation(heart); heart.snapTo(1f) }
        }) { Icon(Icons.Filled.Favorite, "Like", Modifier.scale(heart.value), tint = TarvColors.Heart) }
    }
}

/** Name and URL of a new station; a blank URL adds nothing (UserStations' rule). */
@Composable
private fun AddStationDialog(close: () -> Unit) {
    // The fields belong to this dialog instance; closing removes the dialog, so reopening starts
    // both blank.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    // Both values are trimmed before UserStations.add, so a URL of only spaces reaches it empty.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ UserStations.add(name.value.trim(), url.value.trim()); close() }) { Text("Add") } },
        dismissButton = { TextButton(close) { Text("Cancel") } },
        title = { Text("Add a station") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(url.value, { url.value = it }, label = { Text("URL") }, singleLine = true)
            }
        },
    )
}

/** The view presets go to: the cast display's while casting, else the phone's. */
fun activeController(cast: CastController, phoneView: VisualizerView): VisualizerView = cast.activeView ?: phoneView

/** Tunes [station] from the menu: closes the track list, then plays it live. */
internal fun tuneStation(
    context: Context, playback: PlaybackConnection, crtState: CrtState, prefs: SharedPreferences,
    curStation: MutableState<RadioStation?>, mode: MutableState<OverlayMode>, showTracks: MutableState<Boolean>,
    suppressTearUntil: MutableFloatState, station: RadioStation,
) {
    // The track list closes first so the live overlay isn't covered after tuning.
    showTracks.value = false
    playLive(context, playback, crtState, prefs, curStation, mode, suppressTearUntil, station)
}

/** Plays [station] live, makes it current, remembers it and holds the CRT tear off for a moment. */
private fun playLive(
    context: Context, playback: PlaybackConnection, crtState: CrtState, prefs: SharedPreferences,
    curStation: MutableState<RadioStation?>, mode: MutableState<OverlayMode>, suppressTearUntil: MutableFloatState,
    station: RadioStation,
) {
    playback.playStation(station)
    curStation.value = station
    mode.value = OverlayMode.LIVE
    // apply writes the URL asynchronously; it is read back at the next start to restore the
    // current station.
    prefs.edit().putString(LAST_STATION, station.url).apply()
    // Holds the tear off for 1.2 s of CRT time; at time 40.0 the tear returns after 41.2.
    suppressTearUntil.floatValue = crtState.time + 1.2f
    Haptics.tick(context)
}

/**
 * The bar's Stop/Live control. While a station plays live ([live]) it stops the
 * radio and the cast; otherwise it tunes the current station again, or opens the station menu
 * when there is none.
 */
internal fun toggleLive(
    live: Boolean, controller: CastController, stationMenu: MutableState<Boolean>,
    curStation: MutableState<RadioStation?>, mode: MutableState<OverlayMode>, showTracks: MutableState<Boolean>,
    context: Context, playback: PlaybackConnection, crtState: CrtState, prefs: SharedPreferences,
    suppressTearUntil: MutableFloatState,
) {
    val station = curStation.value
    when {
        // Stopping leaves curStation set, so the next Live press tunes the same station again.
        live -> {
            playback.stop()
            controller.stop()
            mode.value = OverlayMode.IDLE
            crtState.fire(5f)
        }
        // With no current station nothing plays; the menu opens so one can be chosen.
        station == null -> stationMenu.value = true
        else -> {
            stationMenu.value = false
            tuneStation(context, playback, crtState, prefs, curStation, mode, showTracks, suppressTearUntil, station)
            // The CRT burst fires after tuning, when suppressTearUntil has already been moved
            // forward.
            crtState.fire(7f, 0.6f)
        }
    }
}

/** The bar's Next control: tunes the station after the current one, wrapping at the end. */
internal fun nextStation(
    crtState: CrtState, suppressTearUntil: MutableFloatState, stationMenu: MutableState<Boolean>,
    stations: List<RadioStation>, context: Context, playback: PlaybackConnection,
    curStation: MutableState<RadioStation?>, prefs: SharedPreferences, mode: MutableState<OverlayMode>,
) {
    // An empty list changes nothing, not even the station menu.
    if (stations.isEmpty()) return
    stationMenu.value = false
    // indexOf gives -1 when the current station is null or not in the list, so Next tunes the
    // first station. With 5 stations and the current at index 4, (4 + 1) % 5 = 0 wraps to the
    // first.
    val next = stations[(stations.indexOf(curStation.value) + 1) % stations.size]
    playLive(context, playback, crtState, prefs, curStation, mode, suppressTearUntil, next)
    crtState.fire(7f, 0.6f)
}
