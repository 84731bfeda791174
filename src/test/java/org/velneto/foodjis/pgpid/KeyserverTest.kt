/*
 * Checks how Keyserver normalises and caps typed server lists, and how it recognises key searches
 * and server answers.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyserverTest {
    @Test
    fun serverListsAreReadNormalisedAndCapped() {
        val typed = listOf(
            "hkps://keys.openpgp.org/", "keys.openpgp.org", "hkp://pool.example.net",
            "http://127.0.0.1:8080", "https://keys.openpgp.org", "ftp://x.example",
            "hkps://a.example", "hkps://b.example", "hkps://c.example",
        )
        // Expected: trailing slashes dropped, the https and hkps spellings of one host counted
        // once, unreadable lines skipped, and the list cut after five servers, so c.example is
        // lost.
        val servers = Keyserver.servers(typed)
        assertEquals(
            listOf("hkps://keys.openpgp.org", "hkp://pool.example.net", "http://127.0.0.1:8080",
                "hkps://a.example", "hkps://b.example"),
            servers,
        )
        // What is stored reads back the same, and the unreadable lines are named.
        assertEquals(servers, Keyserver.servers(servers))
        // A bare host with no scheme and an ftp URL are the lines reported unreadable.
        assertEquals(listOf("keys.openpgp.org", "ftp://x.example"), Keyserver.unreadable(typed))
        // hkp becomes plain http on port 11371, while hkps becomes https, with /pks/add as the
        // upload path.
        assertEquals("http://pool.example.net:11371", Keyserver.endpoint("hkp://pool.example.net"))
        assertEquals("https://keys.openpgp.org/pks/add", Keyserver(listOf("hkps://keys.openpgp.org")).addUrl("hkps://keys.openpgp.org"))
    }

    @Test
    fun searchesAndAnswersAreRecognised() {
        // An 8-digit key id matches when it is the tail of a held 16-digit id, with case and the
        // 0x prefix ignored.
        assertTrue(Keyserver.covers(setOf("0123456789ABCDEF"), "0x89abcdef"))
        assertFalse(Keyserver.covers(setOf("0123456789ABCDEF"), "0x11111111"))
        assertTrue(Keyserver.carriesCertificate("-----BEGIN PGP PUBLIC KEY BLOCK-----\n".toByteArray()))
        assertFalse(Keyserver.carriesCertificate("<html>not found</html>".toByteArray()))
    }
}
