package com.calderix.viceqr

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Waits for a finger-down and finger-up, then focuses [requester] and opens the IME. */
private suspend fun AwaitPointerEventScope.awaitTapAndShowKeyboard(
    requester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    // The Final pass, with requireUnconsumed false, still sees taps that a child already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val up = waitForUpOrCancellation(pass = PointerEventPass.Final)
    // A cancelled gesture gives null, so focus and the keyboard follow only a completed tap.
    if (up != null) {
        requester.requestFocus()
        keyboard?.show()
    }
}

/** Focuses [requester] and opens the keyboard after every completed tap on this element. */
fun Modifier.showKeyboardOnTap(requester: FocusRequester, keyboard: SoftwareKeyboardController?): Modifier =
    pointerInput(requester, keyboard) {
        awaitEachGesture { awaitTapAndShowKeyboard(requester, keyboard) }
    }
