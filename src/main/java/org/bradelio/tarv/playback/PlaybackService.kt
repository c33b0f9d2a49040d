/*
 * Runs the media session over one ExoPlayer whose audio sink has TapAudioProcessor as its only
 * processor. follow runs on every item transition and once more with null at destroy. A
 * radio-station item matching a known station starts LiveRecorder; anything else stops it and sets
 * the overlay to the library item's details, or to an empty overlay.
 */
package org.bradelio.tarv.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.bradelio.tarv.art.EmbeddedArt
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.ui.OverlayInfo
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.OverlayState
import org.bradelio.tarv.ui.UserStations
import org.bradelio.tarv.viz.TapAudioProcessor

/**
 * Holds the one ExoPlayer. Its audio sink runs [TapAudioProcessor], so whatever plays reaches Viz.
 * A station item starts the live recorder; the overlay follows the current item.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val renderers = object : DefaultRenderersFactory(this) {
            // The override ignores floatOutput and playbackParams.
            override fun buildAudioSink(context: Context, floatOutput: Boolean, playbackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(TapAudioProcessor())).build()
        }
        val player = ExoPlayer.Builder(this, renderers).build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = follow(mediaItem)
        })
        // The callback copies requestMetadata.mediaUri into each item's URI, where
        // PlaybackConnection puts it for both stations and tracks.
        session = MediaSession.Builder(this, player).setCallback(object : MediaSession.Callback {
            // Controllers hand items over without their local configuration; the URI rides in
            // requestMetadata.
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                mediaItems.map { it.buildUpon().setUri(it.requestMetadata.mediaUri).build() }.toMutableList(),
            )
        }).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run { player.release(); release() }
        session = null
        // follow(null) after the session is gone stops any recording and clears the overlay.
        follow(null)
        super.onDestroy()
    }

    private fun follow(item: MediaItem?) {
        val meta = item?.mediaMetadata
        // Seed and user stations are searched together by URL, since a station item's media id is
        // its URL.
        val station = (SeedStations.stations + UserStations.all.value).firstOrNull { it.url == item?.mediaId }
        // Both tests must pass. A station item whose URL is in neither list falls through and is
        // shown as a library item.
        if (meta?.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION && station != null) {
            LiveRecorder.start(this, station)
            return
        }
        LiveRecorder.stop()
        OverlayState.set(
            if (item == null) OverlayInfo()
            else OverlayInfo(
                OverlayMode.LIBRARY, meta?.albumTitle?.toString(), meta?.artist?.toString(),
                meta?.title?.toString(), item.localConfiguration?.uri?.let(::EmbeddedArt),
            ),
        )
    }
}
