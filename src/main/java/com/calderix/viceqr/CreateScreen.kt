/*
 * Turns typed text into a QR bitmap and shows it with a share button. CreateScreen only reads
 * QrViewModel state and forwards edits and taps to it, so the bitmap, spinner and error appear
 * once the view model publishes them. createQrBitmap holds no Compose state, and the tests also
 * use it to make images.
 */
package com.calderix.viceqr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/** Renders [payload] as a black-on-white QR code in a [size] x [size] bitmap. */
fun createQrBitmap(payload: String, size: Int): Bitmap {
    // The CHARACTER_SET hint makes ZXing encode the text as UTF-8 bytes, so characters such as ü
    // or € come back unchanged when a reader decodes them as UTF-8.
    val matrix = QRCodeWriter().encode(
        payload, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"),
    )
    // The matrix is indexed [x, y] and the pixel array is row-major. Index it therefore maps to
    // column it % size and row it / size; with size 300, index 301 is pixel (1, 1).
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

@Composable
fun CreateScreen(state: QrViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is plain remember, not saveable. The flag only disables the share button while one
    // share job runs, and it is handed to shareQrPngAndReset along with the bitmap.
    val sharing = remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = state.input,
            onValueChange = state::changeInput,
            label = { Text("Text") },
            supportingText = { Text("${state.input.toByteArray(Charsets.UTF_8).size} / ${state.inputLimit} bytes") },
            modifier = Modifier.fillMaxWidth(),
        )
        KeyField(state.encodingKey, state::changeEncodingKey, "Encoding key (optional)")
        Button(onClick = state::generate, enabled = !state.generating) { Text("Create QR") }
        if (state.generating) CircularProgressIndicator()
        state.generatorError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.bitmap?.let { bitmap ->
            Image(bitmap.asImageBitmap(), "QR code", Modifier.fillMaxWidth().aspectRatio(1f))
            Button(
                onClick = {
                    sharing.value = true
                    scope.launch { shareQrPngAndReset(context, bitmap, sharing) }
                },
                enabled = !sharing.value,
            ) { Text("Share PNG") }
        }
    }
}
