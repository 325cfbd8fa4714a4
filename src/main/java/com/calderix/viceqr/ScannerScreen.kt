/*
 * Chooses what the Scan tab shows: a scan result, an import spinner, the live camera, or a button
 * asking for camera permission, with an image picker always underneath. Results arrive from the
 * camera through acceptScan or from a picked image through importImage. ScanResult then shows the
 * unlock form for protected codes, and the decoded text with an optional link button once it is
 * available. Camera permission is kept in hasCamera and refreshed on every resume.
 */
package com.calderix.viceqr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ScannerScreen(state: QrViewModel) {
    val context = LocalContext.current
    // A lambda, so each call rechecks the current grant instead of reusing the value from the
    // first composition.
    val permitted = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    var hasCamera by remember { mutableStateOf(permitted()) }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasCamera = it }
    // uri is null when the picker is cancelled, and nothing is imported then. The resolver comes
    // from the application context, which is not tied to this activity.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) state.importImage(context.applicationContext.contentResolver, uri)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The permission may have been granted or revoked in the system settings meanwhile.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasCamera = permitted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ScannerScreenObserverDispose(lifecycleOwner, observer)
    }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The branch order sets the priority. A result hides the camera, so the preview leaves
        // composition and its effect is disposed, and an import in progress hides it too.
        when {
            state.scannedPayload != null -> ScanResult(state)
            state.importing -> CircularProgressIndicator()
            hasCamera -> ScannerPreview(state::acceptScan, Modifier.fillMaxWidth().aspectRatio(1f))
            else -> Button({ askCamera.launch(Manifest.permission.CAMERA) }) { Text("Allow camera") }
        }
        // Shown below whichever branch is active, so an import error stays visible next to the
        // camera or the permission button.
        state.imageError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({ pickImage.launch("image/*") }, enabled = !state.importing) { Text("Open image") }
    }
}

@Composable
private fun ScanResult(state: QrViewModel) {
    val context = LocalContext.current
    // A protected result asks for the key here. decodedText, when set, is shown below
    // independently of this form.
    if (state.protectedResult) {
        Text("This code is protected. Enter its key to unlock it.")
        KeyField(state.decodingKey, state::changeDecodingKey, "Decoding key")
        Button(onClick = state::decode, enabled = !state.decoding) { Text("Unlock") }
        if (state.decoding) CircularProgressIndicator()
    }
    state.scanError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.decodedText?.let { text ->
        SelectionContainer { Text(text) }
        WebLinks.fromText(text)?.let { link ->
            Button({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }) { Text("Open link") }
        }
    }
    Button(onClick = state::scanAgain) { Text("Scan again") }
}
