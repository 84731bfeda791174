// A stand-in for openpgp-api (org.sufficientlysecure:openpgp-api), which the registry does not serve:
// what a provider found out about a message's signature, under the "signature" extra.
package org.openintents.openpgp

import android.os.Parcel
import android.os.Parcelable

/** The verdict ([result], one of the RESULT_ codes) with what is known of the signer. */
class OpenPgpSignatureResult private constructor(
    val result: Int,
    val primaryUserId: String?,
    val keyId: Long,
    val userIds: ArrayList<String>,
    val confirmedUserIds: ArrayList<String>,
    val senderStatusResult: SenderStatusResult?,
) : Parcelable {

    /** Whether the sender's address is among the signer's user ids. */
    enum class SenderStatusResult { UNKNOWN, USER_ID_CONFIRMED, USER_ID_UNCONFIRMED, USER_ID_MISSING }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.versioned(PARCEL_VERSION) {
        writeInt(result)
        // A byte kept in the layout for readers of an older version.
        writeByte(0)
        writeString(primaryUserId)
        writeLong(keyId)
        writeStringList(userIds)
        writeInt(senderStatusResult?.ordinal ?: -1)
        writeStringList(confirmedUserIds)
        // No signature time is handed out: the flag says absent.
        writeInt(0)
        writeLong(0L)
        // No autocrypt peer is judged here.
        writeInt(-1)
    }

    companion object {
        private const val PARCEL_VERSION = 5

        const val RESULT_NO_SIGNATURE = -1
        const val RESULT_INVALID_SIGNATURE = 0
        const val RESULT_VALID_KEY_CONFIRMED = 1
        const val RESULT_KEY_MISSING = 2
        const val RESULT_VALID_KEY_UNCONFIRMED = 3

        @JvmStatic
        fun createWithNoSignature() =
            OpenPgpSignatureResult(RESULT_NO_SIGNATURE, null, 0L, ArrayList(), ArrayList(), null)

        @JvmStatic
        fun createWithInvalidSignature() =
            OpenPgpSignatureResult(RESULT_INVALID_SIGNATURE, null, 0L, ArrayList(), ArrayList(), null)

        @JvmStatic
        fun createWithKeyMissing(keyId: Long) =
            OpenPgpSignatureResult(RESULT_KEY_MISSING, null, keyId, ArrayList(), ArrayList(), null)

        /** A good signature; [status] says whether the signer's key is confirmed (1) or not (3). */
        @JvmStatic
        fun createWithValidSignature(
            status: Int,
            primaryUserId: String?,
            keyId: Long,
            userIds: ArrayList<String>,
            confirmedUserIds: ArrayList<String>,
            senderStatusResult: SenderStatusResult,
        ) = OpenPgpSignatureResult(status, primaryUserId, keyId, userIds, confirmedUserIds, senderStatusResult)

        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenPgpSignatureResult> {
            override fun createFromParcel(source: Parcel) = source.unversioned {
                val result = readInt()
                readByte()
                val primaryUserId = readString()
                val keyId = readLong()
                val userIds = ArrayList<String>().also { readStringList(it) }
                val sender = readInt().let { n -> SenderStatusResult.entries.getOrNull(n) }
                val confirmed = ArrayList<String>().also { readStringList(it) }
                OpenPgpSignatureResult(result, primaryUserId, keyId, userIds, confirmed, sender)
            }

            override fun newArray(size: Int) = arrayOfNulls<OpenPgpSignatureResult>(size)
        }
    }
}
