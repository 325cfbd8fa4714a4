/*
 * Binds the back camera to the current lifecycle, shows its preview and passes each frame to ML
 * Kit's QR-only scanner. Setup waits for the camera provider future. The alive flag is shared by
 * the provider listener, the analyzer callbacks and the dispose result; once it turns false, late
 * callbacks neither bind the camera nor report scans.
 */
package com.calderix.viceqr

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** The back camera's preview; each QR code that ML Kit reads goes to [onScan] on the main thread. */
@Composable
fun ScannerPreview(onScan: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer closure lives as long as the effect, so it reads onScan through this state to
    // reach the latest callback without rebinding the camera.
    val currentOnScan by rememberUpdatedState(onScan)
    val previewView = remember { PreviewView(context) }
    AndroidView({ previewView }, modifier)
    DisposableEffect(lifecycleOwner) {
        val alive = AtomicBoolean(true)
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build(),
        )
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The effect can be disposed before the provider is ready, and binding at that point
            // would start a camera that nothing shows.
            if (!alive.get()) return@addListener
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analyzerExecutor) { frame ->
                val image = frame.image
                // A frame without an image must still be closed, or no further frames are
                // delivered.
                if (image == null) {
                    frame.close()
                    return@setAnalyzer
                }
                scanner.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees))
                    .addOnSuccessListener(mainExecutor) { codes ->
                        val value = codes.firstNotNullOfOrNull { it.rawValue }
                        // Only the first code that carries a raw value is reported; codes without
                        // one are skipped.
                        if (value != null && alive.get()) currentOnScan(value)
                    }
                    .addOnCompleteListener(mainExecutor) { frame.close() }
            }
            val provider = providerFuture.get()
            // Clears use cases bound earlier, for example by a previous run of this effect, before
            // the preview and analysis pair is bound.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, mainExecutor)
        ScannerPreviewDisposable(alive, providerFuture, scanner, analyzerExecutor)
    }
}
