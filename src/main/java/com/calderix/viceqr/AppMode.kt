/*
 * Two app modes, CREATE and SCAN, as a closed set of choices.
 */
package com.calderix.viceqr

enum class AppMode {
    CREATE,
    SCAN,
}
