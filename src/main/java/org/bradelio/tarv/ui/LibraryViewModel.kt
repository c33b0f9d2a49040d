/*
 * Publishes the saved-track list as a StateFlow that the screen collects. A collector starts in
 * the view model's scope when the view model is constructed. It watches only the recorder state's
 * saved value and re-runs the MediaStore query on the IO dispatcher each time that value changes.
 */
package org.bradelio.tarv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.model.Track
import org.bradelio.tarv.playback.LiveRecorder

/** The saved tracks, newest first: read off the main thread at start and again after each save. */
class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val indexer = MediaStoreIndexer(app.contentResolver)
    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    init {
        viewModelScope.launch {
            // A StateFlow hands its current value to a new collector, so the first query runs at
            // once. distinctUntilChanged drops recorder updates that leave saved as it was, such
            // as a new title. The list stays empty until that first query returns.
            LiveRecorder.state.map { it.saved }.distinctUntilChanged().collect {
                _tracks.value = withContext(Dispatchers.IO) { indexer.query() }
            }
        }
    }
}
