// Stand-in for pgpainless-wot 1.0.0's KeyRingCertificateStore (not served by the registry): the
// certificates a network is built from, here simply the rings of one collection.
package org.pgpainless.wot

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection

/** The certificates of [keyRing]. */
class KeyRingCertificateStore(keyRing: PGPPublicKeyRingCollection) {
    internal val certificates: List<PGPPublicKeyRing> = keyRing.keyRings.asSequence().toList()
}
