package com.calderix.viceqr

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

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
