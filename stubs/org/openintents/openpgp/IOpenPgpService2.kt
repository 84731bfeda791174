// A stand-in for openpgp-api (org.sufficientlysecure:openpgp-api), which the registry does not serve:
// the IOpenPgpService2 binder interface, written by hand instead of by the AIDL compiler, with only
// the two calls the app's OpenPgpService answers.
package org.openintents.openpgp

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.RemoteException

/** What an OpenPGP provider offers a bound client: an output pipe, then one request at a time. */
interface IOpenPgpService2 : IInterface {

    /** The read end of a new pipe the provider writes its output into, kept under [pipeId]. */
    @Throws(RemoteException::class)
    fun createOutputPipe(pipeId: Int): ParcelFileDescriptor?

    /** Runs the request [data] on [input], writing to the pipe kept under [pipeId]; the answer Intent. */
    @Throws(RemoteException::class)
    fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent

    /**
     * The provider's side: a Binder that unpacks each transaction and calls the two methods above.
     * The transaction codes follow the order of the declarations, as an AIDL file would number them.
     */
    abstract class Stub : Binder(), IOpenPgpService2 {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_CREATE_OUTPUT_PIPE -> {
                    data.enforceInterface(DESCRIPTOR)
                    val pipe = createOutputPipe(data.readInt())
                    reply?.writeNoException()
                    reply?.let { writeNullable(it, pipe, Parcelable.PARCELABLE_WRITE_RETURN_VALUE) }
                    return true
                }
                TRANSACTION_EXECUTE -> {
                    data.enforceInterface(DESCRIPTOR)
                    // A client that sends no request Intent is answered as for an empty one.
                    val request = readNullable(data, Intent.CREATOR) ?: Intent()
                    val input = readNullable(data, ParcelFileDescriptor.CREATOR)
                    val answer = execute(request, input, data.readInt())
                    reply?.writeNoException()
                    reply?.let { writeNullable(it, answer, Parcelable.PARCELABLE_WRITE_RETURN_VALUE) }
                    return true
                }
            }
            return super.onTransact(code, data, reply, flags)
        }

        /** A client's view of a provider in another process: each call becomes a transaction. */
        private class Proxy(private val remote: IBinder) : IOpenPgpService2 {

            override fun asBinder(): IBinder = remote

            override fun createOutputPipe(pipeId: Int): ParcelFileDescriptor? =
                call(TRANSACTION_CREATE_OUTPUT_PIPE, { it.writeInt(pipeId) }) {
                    readNullable(it, ParcelFileDescriptor.CREATOR)
                }

            override fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent =
                call(TRANSACTION_EXECUTE, {
                    writeNullable(it, data, 0)
                    writeNullable(it, input, 0)
                    it.writeInt(pipeId)
                }) { readNullable(it, Intent.CREATOR) } ?: throw RemoteException("the provider gave no answer")

            private fun <T> call(code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                    return read(reply)
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            /** The interface name, which is also the action clients bind with. */
            const val DESCRIPTOR = "org.openintents.openpgp.IOpenPgpService2"

            const val TRANSACTION_CREATE_OUTPUT_PIPE = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_EXECUTE = IBinder.FIRST_CALL_TRANSACTION + 1

            /** The provider itself when it lives in this process, else a [Proxy] that talks to it. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IOpenPgpService2? {
                if (binder == null) return null
                val local = binder.queryLocalInterface(DESCRIPTOR)
                if (local is IOpenPgpService2) return local
                return Proxy(binder)
            }

            /** A parcelable that may be null: 1 and its contents, or 0. */
            private fun writeNullable(parcel: Parcel, value: Parcelable?, flags: Int) {
                if (value == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    value.writeToParcel(parcel, flags)
                }
            }

            private fun <T> readNullable(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
                if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }
    }
}
