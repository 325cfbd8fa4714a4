/*
 * Shows a key as masked single-line text with a Show/Hide toggle, and masks it again whenever the
 * app stops. The visibility flag is the only state held here. The key text stays with the caller,
 * which passes value in and receives every edit through onValueChange.
 */
package com.calderix.viceqr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** A masked single-line field for a key, with a show/hide button. */
@Composable
fun KeyField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Saveable, so the choice survives configuration changes; the ON_STOP observer below is what
    // resets it.
    var shown by rememberSaveable { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered on the new owner if it changes.
    // The block's last expression, KeyFieldObserverDispose, is the effect's dispose result and
    // receives both the owner and the observer.
    DisposableEffect(lifecycleOwner) {
        // A key left visible is masked again once the app is no longer on screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) shown = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        KeyFieldObserverDispose(lifecycleOwner, observer)
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        trailingIcon = { TextButton({ shown = !shown }) { Text(if (shown) "Hide" else "Show") } },
        modifier = Modifier.fillMaxWidth().focusRequester(requester).showKeyboardOnTap(requester, keyboard),
    )
}
