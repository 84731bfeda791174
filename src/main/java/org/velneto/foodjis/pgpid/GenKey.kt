/*
 * Creates a new OpenPGP secret key ring for one identity. It has an Ed25519 primary key for
 * certifying and signing with three user IDs, an X25519 subkey for encryption and an Ed25519
 * subkey for authentication, all without a passphrase. generate builds the primary ring with
 * PGPainless and adds both subkeys in a second modify step. It then passes the ring to
 * boundAsGpgBinds, which swaps the authentication subkey's binding signature for one made directly
 * with Bouncy Castle.
 */
package org.velneto.foodjis.pgpid

import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.generation.KeySpec
import org.pgpainless.key.generation.type.KeyType
import org.pgpainless.key.generation.type.eddsa.EdDSACurve
import org.pgpainless.key.generation.type.xdh.XDHSpec
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.pgpainless.key.protection.UnlockSecretKey
import org.pgpainless.signature.subpackets.SelfSignatureSubpackets
import org.pgpainless.util.Passphrase
import java.util.Calendar
import java.util.Date

/** Generierung einer neuen OpenPGP-Identität. */
object GenKey {

  /**
   * Added as calendar years in expiry, so leap days count, and a start on 29 February moves to 28
   * February.
   */
  const val YEARS = 11

  fun generate(
    eid: String,
    email: String,
    name: String,
    now: Date = Date(),
  ): PGPSecretKeyRing {
    val expiry = expiry(now)
    val uid = Property.emailUid(email)
    // The empty passphrase leaves every secret key unencrypted. That is what lets the later steps
    // unlock the primary key with unprotectedKeys and emptyPassphrase; with a real passphrase
    // those unlocks would fail.
    val gen = PGPainless.buildKeyRing()
      .setPrimaryKey(
        KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.CERTIFY_OTHER, KeyFlag.SIGN_DATA)
          .setKeyCreationDate(now),
      )
      .addUserId(uid)
      .addUserId("UID:urn:eid:" + eid)
      .addUserId("FN:" + name)
      .setExpirationDate(expiry)
      .setPassphrase(Passphrase.emptyPassphrase())
      .build()

    val clear = SecretKeyRingProtector.unprotectedKeys()
    // 11 × 365 Tage in Millisekunden
    val auth = Date(now.time + 346_896_000_000L)
    // The auth date is a fixed day count that skips leap days, so it can fall a few days before
    // the noon date from expiry. The authentication subkey must be added last, because the
    // following line takes the ring's last key as that subkey.
    val out = PGPainless.modifyKeyRing(gen)
      .addSubKey(
        KeySpec.getBuilder(KeyType.XDH(XDHSpec._X25519), KeyFlag.ENCRYPT_COMMS, KeyFlag.ENCRYPT_STORAGE)
          .setKeyCreationDate(now).build(),
        Passphrase.emptyPassphrase(), expiring(now, expiry), clear,
      )
      .addSubKey(
        KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.AUTHENTICATION)
          .setKeyCreationDate(now).build(),
        Passphrase.emptyPassphrase(), expiring(now, auth), clear,
      )
      .done()
    // Der zuletzt angehängte Subkey ist der Authentifizierungs-Subkey.
    val authSubkeyId = out.secretKeys.asSequence().last().keyID
    return boundAsGpgBinds(out, authSubkeyId)
  }

  /**
   * Ersetzt die Bindungssignaturen des Subkeys [authSubkeyId] durch eine neue Subkey-Bindung
   * (Typ 0x18, SHA-512) des Primärschlüssels mit Authentifizierungs-Flag und einer Ablaufzeit
   * von 11 × 365 Tagen ab Erstellung des Subkeys.
   */
  private fun boundAsGpgBinds(
    secretRing: PGPSecretKeyRing,
    authSubkeyId: Long,
  ): PGPSecretKeyRing {
    val master = secretRing.secretKey
    val masterKey = UnlockSecretKey.unlockSecretKey(master, Passphrase.emptyPassphrase())
    val subSecret = secretRing.getSecretKey(authSubkeyId)
    var subPublic = subSecret.publicKey
    // Serves both as the signature creation time and as the base for the expiration below; in
    // generate it equals now.
    val creationTime = subPublic.creationTime

    // 11 × 365 Tage in Sekunden
    val keyExpirationTime = 346_896_000L

    val bindingGen = PGPSignatureGenerator(
      BcPGPContentSignerBuilder(master.getPublicKey().algorithm, HashAlgorithmTags.SHA512)
    )
    bindingGen.init(PGPSignature.SUBKEY_BINDING, masterKey)         // 0x18

    // Hashed-Bereich: Fingerprint des Primärschlüssels, Erstellungszeit, Key-Flags, Ablaufzeit.
    val subHashedGen = PGPSignatureSubpacketGenerator()
    // The false argument marks each subpacket as non-critical. The hashed area is covered by the
    // signature, while the issuer key ID set below lies outside it.
    subHashedGen.setIssuerFingerprint(false, master.getPublicKey())
    subHashedGen.setSignatureCreationTime(false, creationTime)
    subHashedGen.setKeyFlags(false, KeyFlags.AUTHENTICATION)        // Authentifikation (= 0x20)
    subHashedGen.setKeyExpirationTime(false, keyExpirationTime)
    bindingGen.setHashedSubpackets(subHashedGen.generate())
    val subUnhashedGen = PGPSignatureSubpacketGenerator()
    subUnhashedGen.setIssuerKeyID(false, master.getKeyID())
    bindingGen.setUnhashedSubpackets(subUnhashedGen.generate())

    // Signs over the primary public key followed by the subkey, which ties the new flags and
    // lifetime to this pair of keys.
    val bindingSig = bindingGen.generateCertification(master.publicKey, subPublic)

    // Bisherige Subkey-Bindungen entfernen, bevor die neue angehängt wird.
    for (old in subPublic.getSignaturesOfType(PGPSignature.SUBKEY_BINDING).asSequence().toList()) {
      // removeCertification returns a new key object, so the variable is reassigned; copying to a
      // list first fixes the set of signatures the loop visits.
      subPublic = PGPPublicKey.removeCertification(subPublic, old)
    }
    val rebound = PGPPublicKey.addCertification(subPublic, bindingSig)
    val reboundSecret = PGPSecretKey.replacePublicKey(subSecret, rebound)
    return PGPSecretKeyRing.insertSecretKey(secretRing, reboundSecret)
  }

  /** Datum in [YEARS] Jahren, 12:00:00 Uhr. */
  fun expiry(now: Date): Date {
    // Uses the default time zone, so the result is noon local time. For example, a now of 08:30
    // yields 12:00:00.000 on the same calendar day eleven years later.
    val cal = Calendar.getInstance()
    cal.time = now
    cal.add(Calendar.YEAR, YEARS)
    cal.set(Calendar.HOUR_OF_DAY, 12)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
  }

  fun export(ring: PGPSecretKeyRing): ByteArray = ring.encoded

  /** Setzt die Ablaufzeit der Subkey-Selbstsignatur von [created] bis [until]. */
  private fun expiring(created: Date, until: Date) =
    object : SelfSignatureSubpackets.Callback {
      // The expiration is stored as a lifetime in seconds counted from created.
      override fun modifyHashedSubpackets(hashed: SelfSignatureSubpackets) {
        hashed.setKeyExpirationTime(created, until)
      }
    }

  /** Vorschlag für den Anzeigenamen: der Teil der E-Mail-Adresse vor dem `@`. */
  fun defaultName(email: String): String = email.substringBefore('@')
}
