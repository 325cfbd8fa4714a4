/*
 * Drives the Create tab of the real MainActivity under Robolectric and checks the results by
 * decoding the produced bitmaps. The top-level helpers, also used by ScanTest, read a bitmap back
 * into text and wait while pumping the main looper. create types the input, taps Create QR and
 * returns the decoded payload. The last test calls QrViewModel directly to check its refusals
 * without any UI.
 */
package com.calderix.viceqr

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Reads the pixels row-major, the layout that createQrBitmap writes, and decodes them with
 * QrImageDecoder.
 */
fun Bitmap.readQr(): String {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return QrImageDecoder.decode(width, height, pixels)
}

/** Runs the main looper between checks, where the view model's coroutines resume. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read asks the activity's provider and gets the same view model that the
     * activity's UI uses.
     */
    private val state get() = ViewModelProvider(rule.activity)[QrViewModel::class.java]

    private fun create(text: String, key: String = ""): String {
        rule.onNodeWithText("Text").performTextInput(text)
        if (key.isNotEmpty()) rule.onNodeWithText("Encoding key (optional)").performTextInput(key)
        rule.onNodeWithText("Create QR").performClick()
        // Generation finishes asynchronously, so the test waits for the bitmap before reading it.
        rule.waitFor { state.bitmap != null }
        rule.onNodeWithContentDescription("QR code").assertIsDisplayed()
        return state.bitmap!!.readQr()
    }

    @Test fun startsOnCreateAndSwitchesToScanAndBack() {
        rule.onNodeWithText("Create QR").assertIsDisplayed()
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("Open image").assertIsDisplayed()
        rule.onNodeWithText("Create QR").assertDoesNotExist()
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Create QR").assertIsDisplayed()
    }

    @Test fun createsPlainQrWithCountedBytes() {
        assertEquals("Grüße aus der Stadt", create("Grüße aus der Stadt"))
        rule.onNodeWithText("21 / 2000 bytes").assertIsDisplayed()
    }

    @Test fun createsProtectedQrThatOpensWithTheKey() {
        val payload = create("meet at noon", key = "tide 42")
        // With a key set, the limit shown drops to 1600, while the 12 ASCII characters still count
        // as 12 bytes.
        rule.onNodeWithText("12 / 1600 bytes").assertIsDisplayed()
        assertTrue(payload.startsWith(QrCrypto.PREFIX))
        assertEquals("meet at noon", QrCrypto.decrypt(payload, "tide 42"))
    }

    @Test fun sharesQrAsPng() {
        create("shared text")
        // Scrolls first, because the button sits under a full-width QR image and may be off
        // screen.
        rule.onNodeWithText("Share PNG").performScrollTo().performClick()
        val app = shadowOf(rule.activity.application)
        rule.waitFor { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The chooser wraps the ACTION_SEND intent, which must grant read access to the PNG URI so
        // that the receiving app can open it.
        assertNotEquals(0, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        val png = rule.activity.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
        assertEquals("shared text", png.readQr())
    }

    @Test fun generatorRefusesInvalidInput() {
        // Built without an activity, so every step checks the error left by the latest call.
        val vm = QrViewModel()
        vm.generate()
        assertEquals("Add some text first.", vm.generatorError)
        vm.changeInput("VICEQR:hello")
        vm.generate()
        assertTrue(vm.generatorError!!.startsWith("VICEQR: is reserved"))
        vm.changeEncodingKey("   ")
        vm.generate()
        assertEquals("Enter a key containing more than spaces.", vm.generatorError)
        vm.changeEncodingKey("key")
        // changeInput accepts 1601 bytes although the limit with a key is 1600; only generate
        // refuses it.
        vm.changeInput("a".repeat(1601))
        vm.generate()
        assertTrue(vm.generatorError!!.startsWith("Encrypted messages can contain up to 1,600"))
        // 700 × 3 UTF-8 bytes gives 2100, past 2000, so changeInput refuses the text and keeps the
        // previous 1601-character input.
        vm.changeInput("€".repeat(700))
        assertTrue(vm.generatorError!!.startsWith("Text was not inserted"))
        assertEquals(1601, vm.input.length)
        assertEquals(false, vm.generating)
    }
}
