/*
 * Wraps the app in a dark Material theme and switches between the Create and Scan screens
 * according to the view model's mode. Both screens read the same QrViewModel, so their inputs and
 * results persist across tab switches, while the hidden screen leaves composition.
 */
package com.calderix.viceqr

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ViceTheme(content: @Composable () -> Unit) {
    // Always dark, whatever the system setting.
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}

/** The app's frame: tabs for the two modes above the Create or the Scan screen. */
@Composable
fun ViceQrApp(state: QrViewModel) {
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Also keyed on the focus manager, so focus is always cleared through the current one.
    DisposableEffect(lifecycleOwner, focusManager) {
        // Leaving the app drops focus, so the keyboard does not pop up again on return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) focusManager.clearFocus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ViceQrAppObserverDispose(lifecycleOwner, observer)
    }
    Scaffold { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The indicator follows mode.ordinal, so the tabs must be listed in AppMode's
            // declaration order.
            TabRow(selectedTabIndex = state.mode.ordinal) {
                Tab(state.mode == AppMode.CREATE, { state.mode = AppMode.CREATE }, text = { Text("Create") })
                Tab(state.mode == AppMode.SCAN, { state.mode = AppMode.SCAN }, text = { Text("Scan") })
            }
            // Only the selected screen is composed, so switching tabs disposes the other screen's
            // effects.
            when (state.mode) {
                AppMode.CREATE -> CreateScreen(state)
                AppMode.SCAN -> ScannerScreen(state)
            }
        }
    }
}
