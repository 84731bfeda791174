/*
 * Checks that CertGet fetches a certificate from a KeyHost keyserver into a CertStore, both by
 * fingerprint and by address. It also checks that CertGet falls back to the address's Web Key
 * Directory when no keyserver holds the key. Words gets plain formatters before each test, and the
 * host is closed after each.
 */
package org.velneto.foodjis.pgpid

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.velneto.foodjis.standin.KeyHost

class CertGetTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = KeyHost()

    @Before
    fun words() {
        Words.text = { id, args -> "$id ${args.joinToString()}" }
        Words.plural = { id, count, _ -> "$id $count" }
    }

    @After
    fun stop() = host.close()

    /**
     * Each call gives a new store in its own temporary folder, so no fetch can be answered by a
     * copy kept from an earlier one.
     */
    private fun fresh() = CertStore(folder.newFolder()).let { it to CertGet(it, Keyserver(listOf(host.url))) }

    @Test
    fun aCertificateIsFetchedByFingerprintAndByAddress() {
        val alice = SoftCard("alice@example.org")
        host.hold(alice.certificate)
        val fingerprint = alice.secret.fingerprint

        val (store, get) = fresh()
        assertEquals(listOf(fingerprint), get.fetch(fingerprint))
        assertNotNull(store.get(fingerprint))

        // A second fresh store, so the fetch by address really reaches the keyserver instead of
        // finding the copy fetched by fingerprint.
        val (other, byAddress) = fresh()
        assertEquals(listOf(fingerprint), byAddress.fetch("alice@example.org"))
        assertNotNull(other.get(fingerprint))
    }

    @Test
    fun anAddressNoKeyserverHoldsComesFromItsWebKeyDirectory() {
        val bob = SoftCard("bob@example.net")
        host.wkd("bob@example.net", bob.certificate)
        val (store, get) = fresh()
        assertEquals(listOf(bob.secret.fingerprint), get.fetch("bob@example.net"))
        assertNotNull(store.get(bob.secret.fingerprint))
        // The keyserver never held Bob, which shows the certificate came from the directory.
        assertNull(host.certificate(bob.secret.fingerprint))
    }
}
