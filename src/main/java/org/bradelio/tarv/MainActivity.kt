/*
 * Sets up the app-wide image loader and station store, then shows a Compose root that gates the
 * library UI on audio read permission. Root reads the current grant, asks for audio and
 * notification access, and shows a placeholder screen with a retry button while audio is denied.
 * Once granted, it builds the library view model and a playback connection, connects that
 * connection on entering composition and releases it on disposal, then hands both to MainSurface.
 */
package org.bradelio.tarv

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import org.bradelio.tarv.art.tarvImageLoader
import org.bradelio.tarv.playback.PlaybackConnection
import org.bradelio.tarv.ui.LibraryViewModel
import org.bradelio.tarv.ui.MainSurface
import org.bradelio.tarv.ui.TarvColors
import org.bradelio.tarv.ui.UserStations

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the singleton loader before setContent, so every image composed afterwards goes
        // through it; the application context avoids holding this activity.
        Coil.setImageLoader(tarvImageLoader(applicationContext))
        UserStations.init(applicationContext)
        setContent { Root() }
    }
}

@Composable private fun Root() {
    val context = LocalContext.current
    // Seeded from the live permission check, so a user who already granted access skips the
    // prompt; plain remember means it is re-read when the activity is recreated.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                == PackageManager.PERMISSION_GRANTED,
        )
    }
    // POST_NOTIFICATIONS piggybacks the same launch; the audio check alone gates the
    // library UI. The automatic request is made at most once.
    val requested = remember { mutableStateOf(false) }
    // Only the audio entry decides the gate; a denial or a missing key leaves granted false, and
    // the notification result is ignored.
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result -> granted = result[Manifest.permission.READ_MEDIA_AUDIO] == true }
    LaunchedEffect(Unit) {
        if (!granted && !requested.value) {
            requested.value = true
            launcher.launch(
                arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            )
        }
    }

    if (!granted) {
        Box(
            Modifier.fillMaxSize().background(TarvColors.bg).padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painterResource(R.drawable.tarv_mark), "TARV", Modifier.size(88.dp))
                Spacer(Modifier.height(12.dp))
                Text("TARV", color = TarvColors.accent, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(20.dp))
                Text("Audio access required (Music/TARV/)", color = TarvColors.dim)
                Spacer(Modifier.height(16.dp))
                // Manual retries ignore the requested flag, so the user can ask again as often as
                // they tap.
                Button(
                    onClick = {
                        launcher.launch(arrayOf(
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ))
                    },
                ) { Text("Grant access") }
            }
        }
        // Returning early keeps the view model and playback connection from being created until
        // access is granted; when granted flips, recomposition runs the code below.
        return
    }

    // Scoped to the activity by viewModel(), so it outlives configuration changes, unlike the
    // remembered connection.
    val model: LibraryViewModel = viewModel()
    val connection = remember { PlaybackConnection(context) }
    // Pairs connect with release for the lifetime of this composition, so leaving it always
    // releases what was connected.
    DisposableEffect(Unit) {
        connection.connect()
        onDispose { connection.release() }
    }
    MainSurface(model, connection)
}
