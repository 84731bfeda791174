package org.velneto.foodjis.card

import org.velneto.foodjis.R
import org.velneto.foodjis.pgpid.Words

/**
 * Les commandes OpenPGP d'une carte, envoyées sur [channel].
 *
 * Chaque méthode prend et rend des copies, et ne garde rien dans un champ.
 */
class OpenPgpCard(private val channel: CardChannel) {

    /** Un refus de la carte, par son code. */
    class CardRefused(val statusWord: Int, message: String, val wrongCode: Boolean = false, val left: Int? = null) : Exception(message)

    fun select() {
        try {
            exchange(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID)
        } catch (refus: CardRefused) {
            // 6A82 : pas d'application OpenPGP sur cette carte.
            if (refus.statusWord == NOT_FOUND) throw CardRefused(refus.statusWord, Words.of(R.string.card_no_openpgp_here))
            throw refus
        }
    }

    /** Lit un objet de données sur la carte OpenPGP. */
    fun readDataObject(tag: Int): ByteArray =
        exchange(byteArrayOf(0x00, 0xCA.toByte(), (tag shr 8).toByte(), tag.toByte(), 0x00))

    /** L'AID de la carte, si elle l'a. */
    fun applicationIdentifier(): Aid? =
        Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, APPLICATION_IDENTIFIER)?.let(::Aid)

    fun fingerprints(): Fingerprints {
        val empreintes = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, FINGERPRINTS)
            ?: return Fingerprints(null, null, null)

        fun empreinteDu(rang: Int): String? {
            val debut = rang * 20
            if (empreintes.size < debut + 20) return null
            val e = empreintes.copyOfRange(debut, debut + 20)
            return if (e.all { it.toInt() == 0 }) null
            else e.joinToString("") { "%02X".format(it) }
        }
        return Fingerprints(empreinteDu(0), empreinteDu(1), empreinteDu(2))
    }

    /** Le certificat du porteur (7F21), null s'il est vide. */
    fun cardholderCertificate(): ByteArray? = readDataObject(CARDHOLDER_CERTIFICATE).takeIf(ByteArray::isNotEmpty)

    /** Les essais restants de chaque code, lus dans le statut des codes (C4). */
    fun retries(): Retries {
        val pw = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, PW_STATUS)
            ?: throw CardRefused(0, "the card does not declare the state of its codes")
        if (pw.size < 7) throw CardRefused(0, "the state of the codes is short: ${pw.size} bytes")
        // Octets lus sans signe.
        return Retries(pw[4].toInt() and 0xff, pw[5].toInt() and 0xff, pw[6].toInt() and 0xff)
    }

    /** Les essais restants du PIN, du code de reset et du PIN admin. */
    data class Retries(val pin: Int, val resetCode: Int, val adminPin: Int) {
        val pinIsLastChance: Boolean get() = pin == 1
        val pinIsBlocked: Boolean get() = pin == 0
    }

    data class Fingerprints(val signature: String?, val encryption: String?, val authentication: String?) {
        /** La première empreinte présente : signature, puis chiffrement, puis authentification. */
        val anchor: String? get() = signature ?: encryption ?: authentication
    }

    /**
     * Combien de fois la carte a signé : le compteur 93 dans le gabarit 7A,
     * cherché aussi à plat. Null nomme autre chose que zéro.
     */
    fun signatureCount(): Int? {
        val securitySupport = readDataObject(SECURITY_SUPPORT)
        val octets = Tlv.findNested(securitySupport, SECURITY_SUPPORT, SIGNATURE_COUNTER) ?: Tlv.find(securitySupport, SIGNATURE_COUNTER) ?: return null
        return octets.fold(0) { acc, o -> (acc shl 8) or (o.toInt() and 0xFF) }
    }

    /** L'empreinte de la clé de signature. */
    fun signatureFingerprint(): String? = fingerprints().signature

    /** VERIFY du PIN (PW1, 82), jamais conservé. */
    fun verify(pin: String) = send(VERIFY, 0, PW1_OTHER, pin)

    /** VERIFY PW1 pour la signature (81). */
    fun verifyForSigning(pin: String) = send(VERIFY, 0, PW1_SIGN, pin)

    /** CHANGE REFERENCE DATA : l'ancien PIN suivi du nouveau. */
    fun changePin(current: String, new: String) = send(CHANGE_REFERENCE_DATA, 0, PW1_SIGN, current + new)

    /** Rouvre le PIN : VERIFY du PIN admin, puis RESET RETRY COUNTER (2C 02) avec le nouveau PIN. */
    fun unblockPin(adminPin: String, new: String) {
        send(VERIFY, 0, PW3, adminPin) // VERIFY PW3
        send(RESET_RETRY_COUNTER, 2, PW1_SIGN, new) // RESET RETRY COUNTER : le nouveau PIN PW1
    }

    /** VERIFY du PIN admin (PW3, 83). */
    fun verifyAdmin(code: String) = send(VERIFY, 0, PW3, code)

    /** CHANGE REFERENCE DATA sur le PIN admin (PW3) : l'ancien suivi du nouveau. */
    fun changeAdminPin(current: String, new: String) = send(CHANGE_REFERENCE_DATA, 0, PW3, current + new)

    /**
     * La longueur maximale d'un certificat, si la carte l'annonce : octets 4 et 5 des
     * Extended Capabilities (C0) du 6E. Null si elle ne l'annonce pas ou si la lecture échoue.
     */
    val maxCertificateLength: Int?
        get() = runCatching {
            val extended = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, EXTENDED_CAPABILITIES)
            if (extended != null && extended.size >= 6)
                (((extended[4].toInt() and 0xFF) shl 8) or (extended[5].toInt() and 0xFF)).takeIf { it > 0 }
            else null
        }.getOrNull()

    /**
     * Écrit un objet trop long pour une commande courte : en morceaux de 255 octets,
     * chaînés (bit 0x10 de la CLA) sauf le dernier.
     */
    fun putDataLong(tag: Int, value: ByteArray) {
        if (value.size <= BLOCK) {
            putData(tag, value)
            return
        }
        var offset = 0
        while (offset < value.size) {
            val fin = minOf(offset + BLOCK, value.size)
            val morceau = value.copyOfRange(offset, fin)
            val cla = if (fin < value.size) 0x10 else 0x00
            val apdu = byteArrayOf(cla.toByte(), PUT_DATA.toByte(), ((tag shr 8) and 0xFF).toByte(), (tag and 0xFF).toByte(), morceau.size.toByte()) + morceau
            exchange(apdu)
            offset = fin
        }
    }

    /** PUT DATA : écrit un objet de données court sur la carte. */
    fun putData(tag: Int, value: ByteArray) {
        require(value.size <= BLOCK) { "trop long pour une commande courte" }
        exchange(byteArrayOf(0x00, PUT_DATA.toByte(), (tag shr 8).toByte(), tag.toByte(), value.size.toByte()) + value)
    }

    /** Importe un scalaire de courbe elliptique dans l'emplacement [slot]. */
    fun importEccKey(slot: Int, scalar: ByteArray) {
        val template = eccImportTemplate(slot, scalar)
        val apdu = byteArrayOf(0x00, PUT_DATA_ODD.toByte(), 0x3F, 0xFF.toByte(), template.size.toByte()) + template
        try {
            exchange(apdu)
        } finally {
            template.fill(0)
            apdu.fill(0)
        }
    }

    /**
     * Remet la carte à l'usine : quatre essais faux pour chacun des deux codes,
     * puis la fin et la réactivation de l'application, et une nouvelle sélection.
     */
    fun factoryReset() {
        select()
        for (code in listOf(PW1_SIGN, PW3)) {
            val apdu = byteArrayOf(0x00, VERIFY.toByte(), 0x00, code.toByte(), 0x20) + ByteArray(32) { '@'.code.toByte() }
            repeat(4) { runCatching { channel.transceive(apdu) } }
        }
        val sw = statusWord(channel.transceive(byteArrayOf(0x00, TERMINATE_DF.toByte(), 0x00, 0x00)))
        // 9000 ou 6985 : on poursuit.
        if (sw != OK && sw != 0x6985) throw CardRefused(sw, explain(sw))
        exchange(byteArrayOf(0x00, ACTIVATE_FILE.toByte(), 0x00, 0x00))
        select()
    }

    /**
     * Les attributs de la clé de signature (C1) : l'algorithme, puis ses paramètres.
     * Null : la carte n'en donne pas.
     */
    fun signatureAlgorithm(): SignatureAlgorithm? {
        val attributes = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, SIGNATURE_ATTRIBUTES) ?: return null
        if (attributes.isEmpty()) return null
        return SignatureAlgorithm(attributes[0].toInt() and 0xff, attributes.copyOfRange(1, attributes.size))
    }

    /** L'algorithme de la clé et ses paramètres. */
    data class SignatureAlgorithm(val id: Int, val oid: ByteArray) {
        val isEdDsa get() = id == OpenPgpCard.EDDSA
        val isEcDsa get() = id == OpenPgpCard.ECDSA
        val isRsa get() = id == OpenPgpCard.RSA
    }

    /** Premier octet du statut des codes (C4) : 1 si PW1 reste valable pour plusieurs signatures. */
    fun pw1ValidForSeveralSignatures(): Boolean =
        Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, PW_STATUS)?.firstOrNull() == 1.toByte()

    /** La carte signe ce résumé tel quel. Le PIN de signature (81) doit être présenté avant. */
    fun signDigest(digest: ByteArray): ByteArray =
        exchange(byteArrayOf(0x00, PSO.toByte(), 0x9E.toByte(), 0x9A.toByte(), digest.size.toByte()) + digest + 0x00)

    /** INTERNAL AUTHENTICATE sur le défi ; au-delà de 255 octets, la forme longue. */
    fun authenticate(challenge: ByteArray): ByteArray {
        if (challenge.isEmpty()) throw IllegalArgumentException("nothing to authenticate")
        val apdu = if (challenge.size <= BLOCK)
            byteArrayOf(0x00, INTERNAL_AUTHENTICATE.toByte(), 0x00, 0x00, challenge.size.toByte()) + challenge + 0x00
        else byteArrayOf(0x00, INTERNAL_AUTHENTICATE.toByte(), 0x00, 0x00, 0x00, (challenge.size shr 8).toByte(), challenge.size.toByte()) +
            challenge + byteArrayOf(0x00, 0x00)
        return exchange(apdu)
    }

    /** Déchiffre par la carte : le point éphémère est enveloppé en A6 > 7F49 > 86. */
    fun decipher(ephemeral: ByteArray): ByteArray {
        // Un point de 33 octets préfixé de 0x40 perd ce préfixe.
        val point = if (ephemeral.size == 33 && ephemeral[0] == 0x40.toByte()) ephemeral.copyOfRange(1, ephemeral.size) else ephemeral
        val entry = byteArrayOf(0x86.toByte()) + length(point.size) + point
        val publicKey = byteArrayOf(0x7F, 0x49) + length(entry.size) + entry
        val block = byteArrayOf(0xA6.toByte()) + length(publicKey.size) + publicKey
        return exchange(byteArrayOf(0x00, PSO.toByte(), 0x80.toByte(), 0x86.toByte(), block.size.toByte()) + block + 0x00)
    }

    private fun send(ins: Int, p1: Int, p2: Int, secret: String) {
        val donnees = secret.toByteArray(Charsets.UTF_8)
        val apdu = byteArrayOf(0x00, ins.toByte(), p1.toByte(), p2.toByte(), donnees.size.toByte()) + donnees
        try {
            exchange(apdu)
        } catch (refus: CardRefused) {
            throw aboutCode(refus, ins, p1, p2)
        } finally {
            // Le code est en clair dans ces tampons : on les efface.
            donnees.fill(0)
            apdu.fill(0)
        }
    }

    /** Précise un refus lié à un code : combien d'essais il reste, lus du mot d'état ou, à défaut, de la carte. */
    private fun aboutCode(refus: CardRefused, ins: Int, p1: Int, p2: Int): CardRefused {
        val sw = refus.statusWord
        val counted = (sw and 0xFFF0) == 0x63C0
        if (sw != 0x6982 && !counted) return refus

        val left = if (counted) (sw and 0x0F) else runCatching {
            val retries = retries()
            when {
                p2 == PW3 -> retries.adminPin
                ins == RESET_RETRY_COUNTER && p1 == 0 -> retries.resetCode
                else -> retries.pin
            }
        }.getOrNull()

        val message = when {
            left != null -> Words.count(R.plurals.card_sw_wrong_code, left, left)
                ?: Words.of(R.string.card_sw_wrong_code_uncounted)
            else -> Words.of(R.string.card_sw_wrong_code_uncounted)
        }
        return CardRefused(sw, message, wrongCode = true, left = left)
    }

    /**
     * Envoie un APDU et rassemble la réponse. 6CXX : on le rejoue avec la longueur XX.
     * 61XX : on demande la suite, au plus [MAX_RESPONSE_ROUNDS] fois.
     */
    private fun exchange(apdu: ByteArray): ByteArray {
        var reponse = channel.transceive(apdu)
        var sw = statusWord(reponse)
        if (sw and 0xFF00 == 0x6C00) {
            reponse = channel.transceive(apdu.copyOf(apdu.size).also { it[it.size - 1] = (sw and 0xFF).toByte() })
            sw = statusWord(reponse)
        }
        val reste = mutableListOf<Byte>()
        var rounds = 0
        while (sw and 0xFF00 == 0x6100) {
            if (++rounds > MAX_RESPONSE_ROUNDS) throw CardRefused(sw, "the card never stops answering")
            reste.addAll(reponse.asList().subList(0, reponse.size - 2))
            reponse = channel.transceive(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, 0x00))
            sw = statusWord(reponse)
        }
        if (sw != OK) throw CardRefused(sw, explain(sw))
        reste.addAll(reponse.asList().subList(0, reponse.size - 2))
        return reste.toByteArray()
    }

    /** Les deux octets d'état à la fin d'une réponse. */
    private fun statusWord(answer: ByteArray): Int {
        if (answer.size < 2) {
            throw CardRefused(0, "an answer too short to carry a status word")
        }
        return ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)
    }

    private fun explain(sw: Int): String = when (sw) {
        NOT_FOUND -> Words.of(R.string.card_sw_no_openpgp)
        0x6982 -> Words.of(R.string.card_sw_not_presented)
        0x6983 -> Words.of(R.string.card_sw_blocked)
        0x6D00 -> Words.of(R.string.card_sw_unknown_command)
        else -> if ((sw and 0xFFF0) == 0x63C0) Words.count(R.plurals.card_sw_wrong_code, sw and 0x0F, sw and 0x0F)
        else Words.of(R.string.card_sw_refused, "%04X".format(sw))
    }

    companion object {
        /** L'AID de l'application OpenPGP. */
        val AID: ByteArray = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x01, 0x24, 0x01)

        const val RSA = 0x01
        const val ECDSA = 0x13
        const val EDDSA = 0x16

        /** Les codes d'usine. */
        const val DEFAULT_PIN = "123456"
        const val DEFAULT_ADMIN = "12345678"

        const val OK = 0x9000
        const val NOT_FOUND = 0x6A82

        /** Les instructions. */
        private const val VERIFY = 0x20
        private const val CHANGE_REFERENCE_DATA = 0x24
        private const val PSO = 0x2A
        private const val RESET_RETRY_COUNTER = 0x2C
        private const val PUT_DATA = 0xDA
        private const val PUT_DATA_ODD = 0xDB
        private const val INTERNAL_AUTHENTICATE = 0x88
        private const val TERMINATE_DF = 0xE6
        private const val ACTIVATE_FILE = 0x44
        private const val MAX_RESPONSE_ROUNDS = 64

        // Les références de PIN : PW1 signature (81), PW1 le reste (82), PW3 l'admin (83).
        private const val PW1_SIGN = 0x81
        private const val PW1_OTHER = 0x82
        private const val PW3 = 0x83

        // Les objets de données.
        const val APPLICATION_DATA = 0x6E
        const val APPLICATION_IDENTIFIER = 0x4F
        const val DISCRETIONARY = 0x73
        const val PW_STATUS = 0xC4
        const val FINGERPRINTS = 0xC5
        const val KEY_CREATED = 0xCE
        const val SIGNATURE_COUNTER = 0x93
        const val KEY_ATTRIBUTES = 0xC1
        const val SIGNATURE_ATTRIBUTES = KEY_ATTRIBUTES    // le C1 de la clé de signature
        const val EXTENDED_CAPABILITIES = 0xC0
        const val BLOCK = 0xFF                      // la plus longue donnée d'une commande courte
        const val KEY_FINGERPRINT = 0xC7
        const val LANGUAGE = 0x5F2D
        const val LOGIN_DATA = 0x5E
        const val CERTIFICATE_URL = 0x5F50
        const val CARDHOLDER_CERTIFICATE = 0x7F21
        const val SECURITY_SUPPORT = 0x7A
        const val CARDHOLDER_NAME = 0x5B

        fun eccImportTemplate(slot: Int, scalar: ByteArray): ByteArray {
            require(slot in 0..2) { "slot" }
            require(scalar.size == 32) { "scalar" }
            // B6 : signature, B8 : chiffrement, A4 : authentification.
            val crt = when (slot) {
                0 -> 0xB6
                1 -> 0xB8
                else -> 0xA4
            }
            val template = byteArrayOf(
                // 7F48 : la liste des éléments envoyés (92 : le scalaire et sa longueur)
                crt.toByte(), 0x00, 0x7F, 0x48, 0x02, 0x92.toByte(), scalar.size.toByte(),
                // 5F48 : le scalaire lui-même
                0x5F, 0x48, scalar.size.toByte(),
            ) + scalar
            val lengthed = byteArrayOf(0x4D) + length(template.size) + template
            template.fill(0)
            return lengthed
        }

        private fun length(n: Int): ByteArray = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
    }
}
