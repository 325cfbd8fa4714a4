package com.calderix.viceqr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shares [bitmap] via [shareQrPng], then clears [sharing]. */
internal suspend fun shareQrPngAndReset(
    context: Context,
    bitmap: Bitmap,
    sharing: MutableState<Boolean>,
) {
    // The finally clears the flag even when sharing throws or the coroutine is cancelled.
    try {
        shareQrPng(context, bitmap)
    } finally {
        sharing.value = false
    }
}

/**
 * Writes [bitmap] as a PNG into the cache folder that res/xml/file_paths.xml serves, then offers it
 * through the share chooser.
 */
internal suspend fun shareQrPng(context: Context, bitmap: Bitmap) {
    val uri = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "shared").apply { mkdirs() }.resolve("qr.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share QR code"))
}
