/*
 * Gives a screen one MediaController bound to PlaybackService's session. connect builds the
 * controller asynchronously, and until the future completes on the main executor every command is
 * queued. After that, the queue runs in order and is emptied. currentId follows the controller's
 * current item, and the recorder flow and like come straight from LiveRecorder. release drops the
 * controller without clearing the queue, so commands given afterwards wait for the next connect.
 */
package org.bradelio.tarv.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.record.RecorderUiState

/**
 * The screen's side of [PlaybackService]: a MediaController, plus the recorder's state and like
 * action. Commands given before the controller connects run once it does.
 */
class PlaybackConnection(private val context: Context) {
    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private val queued = mutableListOf<(MediaController) -> Unit>()
    private val _currentId = MutableStateFlow("")
    /** Media id of the current item: a station's URL or a library track's id as a string. */
    val currentId: StateFlow<String> = _currentId.asStateFlow()
    val recorder: StateFlow<RecorderUiState> = LiveRecorder.state

    fun connect() {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val f = MediaController.Builder(context, token).buildAsync()
        future = f
        f.addListener({
            val c = f.get()
            controller = c
            c.addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    _currentId.value = mediaItem?.mediaId.orEmpty()
                }
            })
            // The listener only reports later transitions, so the item already current at connect
            // time is read here.
            _currentId.value = c.currentMediaItem?.mediaId.orEmpty()
            queued.forEach { it(c) }
            queued.clear()
        }, ContextCompat.getMainExecutor(context))
    }

    fun release() {
        future?.let(MediaController::releaseFuture)
        future = null
        controller = null
    }

    /** Plays the station live; the service records it. */
    fun playStation(station: RadioStation) = play(
        listOf(item(station.url, station.url, MediaMetadata.Builder().setTitle(station.name).setStation(station.name)
            .setGenre(station.genre).setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION))),
        0,
    )

    /** Plays the library from [index] on. */
    fun playTracks(tracks: List<Track>, index: Int) = play(
        tracks.map {
            // A track's media id is its numeric id as text, while a station's is its URL, which
            // PlaybackService matches against known stations.
            item(it.id.toString(), it.uri.toString(), MediaMetadata.Builder().setTitle(it.title).setArtist(it.artist)
                .setAlbumTitle(it.station).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC))
        },
        index,
    )

    fun stop() = command { it.stop(); it.clearMediaItems() }

    fun like() = LiveRecorder.like()

    /**
     * The URI is also put in request metadata because the service rebuilds each item's URI from
     * there when the controller adds items.
     */
    private fun item(id: String, uri: String, meta: MediaMetadata.Builder) = MediaItem.Builder()
        .setMediaId(id).setUri(uri).setMediaMetadata(meta.build())
        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(android.net.Uri.parse(uri)).build())
        .build()

    private fun play(items: List<MediaItem>, index: Int) = command {
        // setMediaItems replaces the whole queue and starts at index, with C.TIME_UNSET meaning
        // the item's default position.
        it.setMediaItems(items, index, C.TIME_UNSET)
        it.prepare()
        it.play()
    }

    private fun command(action: (MediaController) -> Unit) {
        // let returns the action's Unit, which is never null, so the elvis branch queues the
        // action only when no controller is connected.
        controller?.let(action) ?: queued.add(action)
    }
}
