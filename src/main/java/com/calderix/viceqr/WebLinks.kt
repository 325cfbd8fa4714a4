package com.calderix.viceqr

import java.net.URI
import java.util.Locale

object WebLinks {
    private val domain = Regex(
        "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" +
            "(?:[a-z]{2,63}|xn--[a-z0-9](?:[a-z0-9-]{0,57}[a-z0-9])?)",
        RegexOption.IGNORE_CASE,
    )

    fun fromText(text: String): String? {
        val value = text.trim()
        // Any inner whitespace, control or format character rejects the text, so "a b.com" gives
        // null.
        if (value.isEmpty() ||
            value.any { it.isWhitespace() || it.isISOControl() || it.category == CharCategory.FORMAT }
        ) return null

        val explicitWeb = value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("http://", ignoreCase = true)
        val candidate = if (explicitWeb) value else "https://$value"
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Links with user info such as user@host are refused, and port -1 below means none was
        // given.
        if (scheme !in setOf("https", "http") || uri.host.isNullOrEmpty() || uri.rawUserInfo != null) return null
        if (uri.port < -1 || uri.port >= 65_536) return null

        if (!explicitWeb) {
            val host = uri.host
            // "example.com" passes, while "localhost" (no dot) and "example.com:" (empty port) are
            // refused.
            if (host == null || !domain.matches(host) || uri.rawAuthority.endsWith(":")) return null
        }
        return candidate
    }
}
