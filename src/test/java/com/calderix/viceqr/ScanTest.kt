/*
 * Exercises the Scan tab and image import under Robolectric. Each test launches MainActivity
 * itself through an ActivityController, so it can choose the launch intent or deliver a new one
 * later, and the empty compose rule then finds whatever content that activity sets. Camera scans
 * are simulated by calling acceptScan, since no camera permission is granted here. Images are
 * served from fake content URIs registered on the shadow content resolver.
 */
package com.calderix.viceqr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    /**
     * An empty rule, because the activity comes from launch rather than from the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val state get() = ViewModelProvider(activity)[QrViewModel::class.java]

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        // setup() moves the activity through create, start and resume, so the UI is composed
        // before the test continues.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private fun scan(payload: String) {
        launch()
        rule.onNodeWithText("Scan").performClick()
        // Runs once composition is idle, after the tab switch has taken effect.
        rule.runOnIdle { state.acceptScan(payload) }
    }

    private fun waitForText(text: String) = rule.waitFor {
        // Polls with fetchSemanticsNodes rather than an assertion, so a missing node just means
        // keep waiting.
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** A content URI serving [bytes]. */
    private fun contentUri(name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://test.images/$name")
        // The supplier creates a new stream on every open, so the URI can be read more than once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    private fun png(bitmap: Bitmap) =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test fun opensImageFromPicker() {
        launch()
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("Open image").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val uri = contentUri("picked.png", png(createQrBitmap("picked text", 300)))
        // Feeds the picked URI back as the GET_CONTENT result, which reaches the Open image
        // launcher's callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("picked text")
    }

    @Test fun readsSharedImage() {
        val uri = contentUri("shared.png", png(createQrBitmap("shared text", 300)))
        // The shared image arrives in the launch intent's EXTRA_STREAM, and no tap is needed to
        // read it.
        launch(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, uri),
        )
        waitForText("shared text")
    }

    @Test fun rejectsShareWithoutImageWhileRunning() {
        launch()
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        // newIntent delivers the share to the already running activity. A text share carries no
        // image, so the error message is expected.
        controller.newIntent(share)
        waitForText("No readable image was shared. Save a PNG or JPG and use Open image.")
    }

    @Test fun showsCameraScanAndScansAgain() {
        scan("plain words")
        waitForText("plain words")
        rule.onNodeWithText("Scan again").performClick()
        // No camera permission is granted in this test, so scanning again falls back to the
        // permission button.
        rule.onNodeWithText("plain words").assertDoesNotExist()
        rule.onNodeWithText("Allow camera").assertExists()
    }

    @Test fun unlocksProtectedCodeWithItsKey() {
        scan(QrCrypto.encrypt("hidden text", "right key"))
        // The first Unlock, with no key entered, must produce the empty-key message.
        rule.onNodeWithText("Unlock").performClick()
        waitForText("Enter the decoding key.")
        rule.onNodeWithText("Decoding key").performTextInput("wrong key")
        rule.onNodeWithText("Unlock").performClick()
        waitForText("Could not unlock. Check the key; the code may also be damaged or unsupported.")
        // Replaces the text rather than appending to it, so the field holds only the right key.
        rule.onNodeWithText("Decoding key").performTextReplacement("right key")
        rule.onNodeWithText("Unlock").performClick()
        waitForText("hidden text")
    }

    @Test fun opensScannedWebLink() {
        scan("example.com/menu")
        rule.onNodeWithText("Open link").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The scanned text has no scheme, and the link opens with https added.
        assertEquals("https://example.com/menu", view.dataString)
    }

    @Test fun imageImportRefusesWhatItCannotRead() {
        fun refusal(uri: Uri) =
            assertThrows(ImageImportException::class.java) { runBlocking { QrImageLoader.read(context.contentResolver, uri) } }.message
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // An all-white PNG decodes as a picture but contains no code.
        assertEquals("No QR code found. Try a clearer image or crop around the code.", refusal(contentUri("blank.png", png(blank))))
        assertEquals("Choose a valid PNG or JPG image.", refusal(contentUri("note.txt", "not an image".toByteArray())))
        // A file URI gets its own message, distinct from the one for content that is not an image.
        assertEquals(
            "Open or share a PNG or JPG image from your gallery or files app.",
            refusal(Uri.parse("file:///sdcard/qr.png")),
        )
        val two = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        // Two 300-pixel codes side by side on a 600 × 300 canvas must produce the multiple-code
        // refusal.
        Canvas(two).apply {
            drawBitmap(createQrBitmap("left", 300), 0f, 0f, null)
            drawBitmap(createQrBitmap("right", 300), 300f, 0f, null)
        }
        assertEquals(
            "More than one QR code found. Crop the image to the code you want and open it again.",
            refusal(contentUri("two.png", png(two))),
        )
    }
}
