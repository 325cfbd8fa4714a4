/*
 * Hosts the Compose UI around a shared QrViewModel and turns incoming image share intents into
 * import or reject calls on it. The launching intent and any later intent delivered to the running
 * activity go through the same handler. Afterwards the handler swaps the stored intent for a plain
 * one.
 */
package com.calderix.viceqr

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * The instance is created on first access, and ViewModelProvider keeps the same one across
     * configuration changes.
     */
    private val qrState by lazy { ViewModelProvider(this)[QrViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the false appearance flags request light bar
        // icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        receiveSharedImage(intent)
        setContent {
            ViceTheme {
                ViceQrApp(state = qrState)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveSharedImage(intent)
    }

    private fun receiveSharedImage(intent: Intent?) {
        // No intent, or any other action, returns early and leaves the stored intent as it is.
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val uri = runCatching {
            // A non-image type yields null, which leads to rejectSharedImage. runCatching also
            // maps any exception thrown during extraction to null.
            if (intent.type?.startsWith("image/") != true) return@runCatching null
            // EXTRA_STREAM comes first. Otherwise the clip data is used, but only when it holds
            // exactly one item.
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        }.getOrNull()
        if (uri == null) {
            qrState.rejectSharedImage()
        } else {
            qrState.importImage(applicationContext.contentResolver, uri)
        }
        // Replace the handled share intent so it is not processed again.
        setIntent(Intent(this, MainActivity::class.java))
    }
}
