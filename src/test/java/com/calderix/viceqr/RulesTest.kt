/*
 * Plain JVM tests for QrCrypto's refusals and for which strings WebLinks accepts as openable web
 * addresses.
 */
package com.calderix.viceqr

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    @Test fun cryptoRefusesWrongKeyAlteredPayloadAndOtherVersions() {
        val payload = QrCrypto.encrypt("note", "key")
        assertThrows(AEADBadTagException::class.java) { QrCrypto.decrypt(payload, "other") }
        // Swaps the last character between 'A' and 'B', so the altered payload always differs from
        // the original.
        val altered = payload.dropLast(1) + (if (payload.last() == 'A') 'B' else 'A')
        assertThrows(AEADBadTagException::class.java) { QrCrypto.decrypt(altered, "key") }
        // An unknown version is refused with IllegalArgumentException and a readable message, not
        // with a tag failure.
        val error = assertThrows(IllegalArgumentException::class.java) { QrCrypto.decrypt("VICEQR:2:abc", "key") }
        assertEquals("This protected QR version is not supported.", error.message)
        assertEquals("note", QrCrypto.decrypt(payload, "key"))
    }

    @Test fun webLinksTakeOnlyPlainWebAddresses() {
        assertEquals("https://example.com/a", WebLinks.fromText(" example.com/a "))
        assertEquals("http://example.org", WebLinks.fromText("http://example.org"))
        // A space inside the text, or a word with no dot, yields no link.
        assertNull(WebLinks.fromText("example .com"))
        assertNull(WebLinks.fromText("hello"))
        assertNull(WebLinks.fromText("127.0.0.1"))
        assertNull(WebLinks.fromText("https://user@example.com"))
        assertNull(WebLinks.fromText("example.com:"))
        // 70000 exceeds the largest port number, 65535.
        assertNull(WebLinks.fromText("https://example.com:70000"))
        assertNull(WebLinks.fromText("ftp://example.com"))
    }
}
