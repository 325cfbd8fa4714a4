/*
 * Tears down a camera barcode preview when its Compose effect ends. It clears the shared alive
 * flag, unbinds the camera use cases, closes the scanner and shuts down the analyzer executor.
 */
package com.calderix.viceqr

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class ScannerPreviewDisposable(
    private val alive: AtomicBoolean,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val scanner: BarcodeScanner,
    private val analyzerExecutor: ExecutorService,
) : DisposableEffectResult {

    override fun dispose() {
        alive.set(false)
        // The provider is read only if the future is already done, so get() does not block. Any
        // failure from unbinding is swallowed.
        if (providerFuture.isDone) {
            runCatching { providerFuture.get().unbindAll() }
        }
        scanner.close()
        analyzerExecutor.shutdown()
    }
}
