/*
 * Holds the Compose-observable state of a QR tool with two sides: building a code from text,
 * optionally encrypted with a key, and reading a code from a scan or an imported image, then
 * unlocking it if it is protected. Generation, image import and decryption each run in
 * viewModelScope and keep their Job, so an edit or a new request can cancel them. Each task has a
 * busy flag that its finally block clears only while that job is still the registered one. Setters
 * are private, so the UI changes state only through these methods.
 */
package com.calderix.viceqr

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrViewModel : ViewModel() {
    var mode by mutableStateOf(AppMode.CREATE)

    var input by mutableStateOf("")
        private set

    var encodingKey by mutableStateOf("")
        private set

    var decodingKey by mutableStateOf("")
        private set

    var bitmap by mutableStateOf<Bitmap?>(null)
        private set

    var generatorError by mutableStateOf<String?>(null)
        private set

    var scanError by mutableStateOf<String?>(null)
        private set

    var scannedPayload by mutableStateOf<String?>(null)
        private set

    var decodedText by mutableStateOf<String?>(null)
        private set

    var generating by mutableStateOf(false)
        private set

    var decoding by mutableStateOf(false)
        private set

    var importing by mutableStateOf(false)
        private set

    var imageError by mutableStateOf<String?>(null)
        private set

    /**
     * Each finally block compares these Jobs with the running coroutine's own Job, so a cancelled
     * older job cannot clear a busy flag that a newer job has set.
     */
    private var generationJob: Job? = null
    private var decodingJob: Job? = null
    private var imageJob: Job? = null

    /**
     * False when nothing has been scanned; otherwise whatever QrCrypto.isProtected says about the
     * held payload.
     */
    val protectedResult: Boolean
        get() = scannedPayload?.let(QrCrypto::isProtected) ?: false

    /**
     * A non-empty key switches to the encrypted limit, which is enforced only in generate.
     */
    val inputLimit: Int
        get() = if (encodingKey.isEmpty()) QrCrypto.MAX_PLAIN_BYTES else QrCrypto.MAX_SECRET_BYTES

    /**
     * Runs on every edit that changes what would be encoded, so any bitmap on screen always
     * matches the current text and key.
     */
    private fun invalidateQr() {
        generationJob?.cancel()
        generating = false
        bitmap = null
        generatorError = null
    }

    fun changeInput(value: String) {
        // The whole edit is rejected rather than truncated: the field keeps its old value, and the
        // existing QR stays because invalidateQr is skipped.
        if (value.toByteArray(Charsets.UTF_8).size > QrCrypto.MAX_PLAIN_BYTES) {
            generatorError = "Text was not inserted: the limit is 2,000 UTF-8 bytes."
            return
        }
        invalidateQr()
        input = value
    }

    fun changeEncodingKey(value: String) {
        invalidateQr()
        encodingKey = value
    }

    fun changeDecodingKey(value: String) {
        decodingJob?.cancel()
        decoding = false
        decodingKey = value
        scanError = null
        // Plain payloads keep their text because it never depended on a key; protected text is
        // hidden until it is decoded again.
        if (protectedResult) decodedText = null
    }

    fun generate() {
        if (generating) return
        bitmap = null

        // The text and key are captured here so that edits made during the background work cannot
        // change what is encoded.
        val source = input
        val encodingPassword = encodingKey
        val validationError = when {
            source.isBlank() -> "Add some text first."
            // For example, with a key set, text that fits the plain limit but not the encrypted
            // one passes changeInput yet fails here.
            source.toByteArray(Charsets.UTF_8).size > inputLimit -> "Encrypted messages can contain up to 1,600 UTF-8 bytes. Shorten the text or clear the encoding key."
            // An empty key means plain output, but a key made only of spaces is rejected.
            encodingPassword.isNotEmpty() && encodingPassword.isBlank() ->
                "Enter a key containing more than spaces."
            encodingPassword.isEmpty() && QrCrypto.isProtected(source) ->
                "VICEQR: is reserved for protected codes. Add an encoding key or change the opening text."
            else -> null
        }
        generatorError = validationError
        if (validationError != null) {
            return
        }

        generating = true
        generationJob = viewModelScope.launch {
            try {
                val generated = withContext(Dispatchers.Default) {
                    val payload = if (encodingPassword.isEmpty()) {
                        source
                    } else {
                        QrCrypto.encrypt(source, encodingPassword)
                    }
                    // Stops before rendering if invalidateQr cancelled the job while encryption
                    // was running.
                    coroutineContext.ensureActive()
                    createQrBitmap(payload, 1200)
                }
                bitmap = generated
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported to the user as a generation error.
                throw error
            } catch (error: Exception) {
                generatorError = "Could not generate this QR. Try a shorter message."
            } finally {
                // A newer job may already have taken over the flag.
                if (generationJob == coroutineContext[Job]) generating = false
            }
        }
    }

    fun acceptScan(payload: String) {
        // The first result wins: later scans are ignored until scanAgain clears the payload, and
        // also while an import is running.
        if (scannedPayload != null || importing) return
        scannedPayload = payload
        decodedText = if (QrCrypto.isProtected(payload)) null else payload
        scanError = null
        imageError = null
    }

    fun importImage(resolver: ContentResolver, uri: Uri) {
        // Cancels any earlier import and clears the previous result, so only this image fills the
        // scan state.
        scanAgain()
        mode = AppMode.SCAN
        importing = true
        imageJob = viewModelScope.launch {
            try {
                val payload = QrImageLoader.read(resolver, uri)
                coroutineContext.ensureActive()
                scannedPayload = payload
                decodedText = if (QrCrypto.isProtected(payload)) null else payload
            } catch (error: CancellationException) {
                throw error
            } catch (error: ImageImportException) {
                // If the job was cancelled while the read failed, this throws, and no error is
                // shown over the newer state.
                coroutineContext.ensureActive()
                imageError = error.message
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                imageError = "This image could not be opened. Save it to your phone and try again."
            } finally {
                if (imageJob == coroutineContext[Job]) importing = false
            }
        }
    }

    fun rejectSharedImage() {
        scanAgain()
        mode = AppMode.SCAN
        imageError = "No readable image was shared. Save a PNG or JPG and use Open image."
    }

    fun decode() {
        val payload = scannedPayload ?: return
        // Only protected payloads are decrypted, and repeated taps while decoding are ignored.
        if (!protectedResult || decoding) return
        if (decodingKey.isEmpty()) {
            scanError = "Enter the decoding key."
            return
        }

        val password = decodingKey
        scanError = null
        decodedText = null
        decoding = true
        decodingJob = viewModelScope.launch {
            try {
                // On failure decodedText stays null, because it was cleared before launch.
                decodedText = withContext(Dispatchers.Default) {
                    QrCrypto.decrypt(payload, password)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                scanError = "Could not unlock. Check the key; the code may also be damaged or unsupported."
            } finally {
                if (decodingJob == coroutineContext[Job]) decoding = false
            }
        }
    }

    /**
     * Resets only the scan side; generation state and the mode are left as they are.
     */
    fun scanAgain() {
        imageJob?.cancel()
        importing = false
        imageError = null
        decodingJob?.cancel()
        decoding = false
        scannedPayload = null
        decodedText = null
        scanError = null
    }
}
