/*
 * Reads an image shared or picked through a content URI on the IO dispatcher and returns the text
 * of the single QR code in it. The bytes are read into memory with a 32 MB cap. The header is then
 * decoded alone to require PNG or JPEG with positive dimensions. The bitmap is decoded at a
 * power-of-two downsample, and its pixels go to QrImageDecoder. Cancellation is checked between
 * steps, and failures meant for the user surface as ImageImportException.
 */
package com.calderix.viceqr

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object QrImageLoader {
    private const val MAX_FILE_BYTES = 32 * 1024 * 1024
    private const val MAX_PIXELS = 4_000_000L

    suspend fun read(resolver: ContentResolver, uri: Uri): String = withContext(Dispatchers.IO) {
        // Only content URIs are read, so file and other schemes are refused before any I/O.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            throw ImageImportException("Open or share a PNG or JPG image from your gallery or files app.")
        }
        // A null stream from the resolver falls through to the elvis branch with the
        // could-not-open message.
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                // Checking before each chunk lets a cancelled import stop partway through a large
                // file.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The total is checked before writing, so the buffer never holds more than 32 MB.
                if (total > MAX_FILE_BYTES) {
                    throw ImageImportException("This image is too large. Choose a PNG or JPG smaller than 32 MB.")
                }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: throw ImageImportException("This image could not be opened. Save it to your phone and try again.")
        coroutineContext.ensureActive()

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this fills only the type and size in bounds and allocates
        // no pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (
            bounds.outMimeType !in setOf("image/png", "image/jpeg") ||
            bounds.outWidth <= 0 ||
            bounds.outHeight <= 0
        ) {
            throw ImageImportException("Choose a valid PNG or JPG image.")
        }

        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            // The sample size doubles until both caps hold. At 6000x4000, 2 still gives 6M pixels
            // and 4 gives 1500x1000. At 10000x100 the pixel count is fine, but the 4096 edge limit
            // pushes it to 4.
            while (
                (bounds.outWidth.toLong() / inSampleSize) *
                (bounds.outHeight.toLong() / inSampleSize) > MAX_PIXELS ||
                max(bounds.outWidth, bounds.outHeight) / inSampleSize > 4096
            ) {
                inSampleSize *= 2
            }
            inJustDecodeBounds = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw ImageImportException("This image could not be read. Try saving another copy.")
        try {
            coroutineContext.ensureActive()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            QrImageDecoder.decode(bitmap.width, bitmap.height, pixels).also {
                // A cancellation during decoding throws here instead of returning a result nobody
                // awaits.
                coroutineContext.ensureActive()
            }
        } finally {
            // Native pixel memory is released even when decoding throws or the coroutine is
            // cancelled.
            bitmap.recycle()
        }
    }
}
