// A stand-in for openpgp-api (org.sufficientlysecure:openpgp-api), which the registry does not serve:
// the error a provider hands back under the "error" extra.
package org.openintents.openpgp

import android.os.Parcel
import android.os.Parcelable

/** Why a request failed: one of the codes below and a message for people. */
class OpenPgpError(val errorId: Int, val message: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.versioned(PARCEL_VERSION) {
        writeInt(errorId)
        writeString(message)
    }

    companion object {
        private const val PARCEL_VERSION = 1

        const val CLIENT_SIDE_ERROR = -1
        const val GENERIC_ERROR = 0
        const val INCOMPATIBLE_API_VERSIONS = 1
        const val NO_OR_WRONG_PASSPHRASE = 2
        const val NO_USER_IDS = 3
        const val OPPORTUNISTIC_MISSING_KEYS = 4

        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenPgpError> {
            override fun createFromParcel(source: Parcel) =
                source.unversioned { OpenPgpError(readInt(), readString()) }

            override fun newArray(size: Int) = arrayOfNulls<OpenPgpError>(size)
        }
    }
}
