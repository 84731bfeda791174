/*
 * Checks that Keyserver.publish posts an armored certificate to the KeyHost and reports success
 * per server URL. It also checks that the host then holds exactly the same encoded bytes.
 */
package org.velneto.foodjis.pgpid

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.pgpainless.PGPainless
import org.velneto.foodjis.standin.KeyHost

class PublishTest {
    private val host = KeyHost()

    @After
    fun stop() = host.close()

    @Test
    fun aPublishedCertificateReachesTheKeyserver() {
        val alice = SoftCard()
        val answers = Keyserver(listOf(host.url)).publish(PGPainless.asciiArmor(alice.certificate))
        assertEquals(mapOf(host.url to true), answers)
        assertArrayEquals(alice.certificate.encoded, host.certificate(alice.secret.fingerprint)?.encoded)
    }
}
