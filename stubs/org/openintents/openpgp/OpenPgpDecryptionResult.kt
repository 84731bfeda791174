// A stand-in for openpgp-api (org.sufficientlysecure:openpgp-api), which the registry does not serve:
// whether a message read through the provider was encrypted, under the "decryption" extra.
package org.openintents.openpgp

import android.os.Parcel
import android.os.Parcelable

/** One of the RESULT_ codes below. */
class OpenPgpDecryptionResult(val result: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.versioned(PARCEL_VERSION) {
        writeInt(result)
        // The session key and the decrypted session key are never handed out: both go as absent.
        writeByteArray(null)
        writeByteArray(null)
    }

    companion object {
        private const val PARCEL_VERSION = 2

        const val RESULT_NOT_ENCRYPTED = -1
        const val RESULT_INSECURE = 0
        const val RESULT_ENCRYPTED = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenPgpDecryptionResult> {
            override fun createFromParcel(source: Parcel) =
                source.unversioned { OpenPgpDecryptionResult(readInt()) }

            override fun newArray(size: Int) = arrayOfNulls<OpenPgpDecryptionResult>(size)
        }
    }
}
