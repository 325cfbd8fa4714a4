/*
 * Finds the one QR code in an ARGB pixel array using ZXing and returns its text. It first flattens
 * transparency onto white, writing into the caller's array. It then runs the multi-code reader
 * over the image and over its inverted luminance, so light-on-dark codes are found too. Texts from
 * both passes are merged into one set. No texts or several distinct texts raise
 * ImageImportException.
 */
package com.calderix.viceqr

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

object QrImageDecoder {
    fun decode(width: Int, height: Int, pixels: IntArray): String {
        // Blend translucent pixels onto white, since the luminance source ignores alpha.
        for (index in pixels.indices) {
            val argb = pixels[index]
            val alpha = argb ushr 24
            if (alpha == 0xff) continue
            // Each channel moves toward 255 in proportion to transparency. Fully transparent
            // pixels become white, and half-transparent black (alpha 128, channel 0) gives 255 -
            // 32640/255 = 127.
            val red = 255 + (((argb ushr 16 and 0xff) - 255) * alpha / 255)
            val green = 255 + (((argb ushr 8 and 0xff) - 255) * alpha / 255)
            val blue = 255 + (((argb and 0xff) - 255) * alpha / 255)
            pixels[index] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
        }

        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )

        // A code read in both passes counts once, because the set keeps distinct texts in the
        // order they were found.
        val found = linkedSetOf<String>()
        for (candidate in listOf<LuminanceSource>(source, source.invert())) {
            try {
                QRCodeMultiReader()
                    .decodeMultiple(BinaryBitmap(HybridBinarizer(candidate)), hints)
                    .forEach { found += it.text }
            } catch (_: NotFoundException) {
                // Try the next image treatment. Treat multiple codes as ambiguous later.
            }
        }

        return when (found.size) {
            0 -> throw ImageImportException("No QR code found. Try a clearer image or crop around the code.")
            1 -> found.first()
            else -> throw ImageImportException("More than one QR code found. Crop the image to the code you want and open it again.")
        }
    }
}
