// A stand-in for openpgp-api (org.sufficientlysecure:openpgp-api), which the registry does not serve:
// the framing its result parcelables share, so that a newer reader can skip fields it does not know.
package org.openintents.openpgp

import android.os.Parcel

/** Writes the version, room for the size, then [fields]; the size is filled in once they are written. */
internal inline fun Parcel.versioned(version: Int, fields: Parcel.() -> Unit) {
    writeInt(version)
    val sizeAt = dataPosition()
    writeInt(0)
    val start = dataPosition()
    fields()
    val end = dataPosition()
    setDataPosition(sizeAt)
    writeInt(end - start)
    setDataPosition(end)
}

/** Reads past the version and size, then [fields], then moves to the end of the whole block. */
internal inline fun <T> Parcel.unversioned(fields: Parcel.() -> T): T {
    readInt()
    val size = readInt()
    val start = dataPosition()
    val read = fields()
    setDataPosition(start + size)
    return read
}
