package org.velneto.foodjis.openpgp

/**
 * The action, extra and result names of the OpenPGP API, and the sets of actions this service treats alike.
 */
object ApiWords {

    /** The version of the OpenPGP API this service answers with. */
    const val API_VERSION = 12

    /** The name of the service interface a client binds to. */
    const val SERVICE = "org.openintents.openpgp.IOpenPgpService2"

    /**
     * Action name a client sends to ask whether it may use this service.
     */
    const val CHECK_PERMISSION = "org.openintents.openpgp.action.CHECK_PERMISSION"

    /**
     * Request key for the API version the client speaks.
     */
    const val EXTRA_API_VERSION = "api_version"
    const val EXTRA_USER_IDS = "user_ids"
    const val RESULT_CODE = "result_code"

    /**
     * Values carried under RESULT_CODE.
     */
    const val RESULT_CODE_SUCCESS = 1
    const val RESULT_CODE_ERROR = 0
    const val RESULT_CODE_USER_INTERACTION_REQUIRED = 2

    const val RESULT_ERROR = "error"

    /**
     * Error codes sent back with an error answer.
     */
    const val ERROR_GENERIC = 0
    const val ERROR_INCOMPATIBLE_API_VERSIONS = 1

    // Signing actions.
    const val SIGN = "org.openintents.openpgp.action.SIGN"
    const val CLEARTEXT_SIGN = "org.openintents.openpgp.action.CLEARTEXT_SIGN"
    const val DETACHED_SIGN = "org.openintents.openpgp.action.DETACHED_SIGN"
    const val GET_SIGN_KEY_ID = "org.openintents.openpgp.action.GET_SIGN_KEY_ID"

    // The flag that asks for an armoured answer instead of the bytes.
    const val EXTRA_REQUEST_ASCII_ARMOR = "ascii_armor"

    /**
     * The RFC 3156 micalg name reported for SHA-256 signatures.
     */
    const val MICALG_SHA256 = "pgp-sha256"

    // The openpgp-api numbers for the Autocrypt states an answer can carry.
    const val AUTOCRYPT_STATUS_UNAVAILABLE = 0
    const val AUTOCRYPT_STATUS_DISCOURAGE = 1
    const val AUTOCRYPT_STATUS_AVAILABLE = 2
    const val AUTOCRYPT_STATUS_MUTUAL = 3
    const val QUERY_AUTOCRYPT_STATUS = "org.openintents.openpgp.action.QUERY_AUTOCRYPT_STATUS"

    const val DECRYPT_VERIFY = "org.openintents.openpgp.action.DECRYPT_VERIFY"

    // Actions that are never allowed.
    val NEVER = setOf(
        BACKUP,
        "autocrypt_key_transfer",
    )

    // Actions that make the signing key sign, and those plus the one that tells which key signs.
    val WITH_THE_KEY = setOf(SIGN, CLEARTEXT_SIGN, DETACHED_SIGN, "org.openintents.openpgp.action.SIGN_AND_ENCRYPT")
    /**
     * GET_SIGN_KEY_ID signs nothing but names the signing key, so it is here and not in
     * WITH_THE_KEY.
     */
    val LENDS_THE_IDENTITY = WITH_THE_KEY + GET_SIGN_KEY_ID

    // Signed, then sealed for somebody.
    const val SIGN_AND_ENCRYPT = "org.openintents.openpgp.action.SIGN_AND_ENCRYPT"
    const val ENCRYPT = "org.openintents.openpgp.action.ENCRYPT"

    /**
     * RESULT_DETACHED_SIGNATURE and EXTRA_DETACHED_SIGNATURE share one string: one names a result,
     * the other a request extra.
     */
    const val RESULT_SIGNATURE = "signature"
    const val RESULT_DETACHED_SIGNATURE = "detached_signature"
    const val RESULT_SIGNATURE_MICALG = "signature_micalg"
    const val EXTRA_SIGN_KEY_ID = "sign_key_id"
    const val EXTRA_DETACHED_SIGNATURE = "detached_signature"

    // Key lookup.
    const val GET_KEY = "org.openintents.openpgp.action.GET_KEY"
    const val GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS"
    const val AUTOCRYPT_KEY_TRANSFER = "autocrypt_key_transfer"

    const val EXTRA_KEY_ID = "key_id"
    /**
     * Values under RESULT_DECRYPTION; input that is not encrypted is -1, not 0.
     */
    const val DECRYPTION_NOT_ENCRYPTED = -1
    const val DECRYPTION_ENCRYPTED = 1
    const val DECRYPTION_INSECURE = 0

    const val RESULT_INTENT = "intent"
    const val RESULT_DECRYPTION = "decryption"
    const val RESULT_KEYS_CONFIRMED = "keys_confirmed"
    const val EXTRA_KEY_IDS = "key_ids"

    /**
     * NEVER above refers to this. A const is inlined, so declaring it later changes nothing.
     */
    const val BACKUP = "org.openintents.openpgp.action.BACKUP"

    const val RESULT_AUTOCRYPT_STATUS = "autocrypt_status"
}
