/*
 * Keeps request files and their replies side by side in one directory, each named by the SHA-256
 * hex of the request bytes. keep stores a request, answer writes the reply, and take hands the
 * reply back once and removes both files. sweep deletes anything whose modification time is older
 * than keepFor milliseconds.
 */
package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/** Parks in-flight exchanges in [where], keyed by the SHA-256 of what's asked. */
class Waiting(private val where: File, private val keepFor: Long = 600_000L) {

    /** Stores [data] and returns its SHA-256 hex as the ticket; also names the asking file. */
    fun keep(data: InputStream): String {
        where.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        // The temp file is created in the same directory, so it can be renamed into place once the
        // hash is known.
        val landing = File.createTempFile("asking", null, where)
        FileOutputStream(landing).use { out ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = data.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
                out.write(buffer, 0, read)
            }
        }
        // The 32 digest bytes become 64 lowercase hex characters.
        val ticket = digest.digest().joinToString("") { "%02x".format(it) }
        val kept = asked(ticket)
        // Identical content gives the same name, so a repeated request discards its copy and only
        // refreshes the age of the existing file.
        if (kept.exists()) landing.delete() else landing.renameTo(kept)
        kept.setLastModified(System.currentTimeMillis())
        return ticket
    }

    fun keep(data: ByteArray): String = keep(ByteArrayInputStream(data))

    fun asked(ticket: String): File = File(where, "$ticket.asking")
    private fun answered(ticket: String): File = File(where, "$ticket.answer")

    fun answer(ticket: String, what: ByteArray) {
        where.mkdirs()
        answered(ticket).writeBytes(what)
    }

    fun take(ticket: String): ByteArray? {
        val answered = answered(ticket)
        if (!answered.exists()) return null
        val answer = answered.readBytes()
        answered.delete()
        asked(ticket).delete()
        return answer
    }

    fun touch(ticket: String) {
        asked(ticket).setLastModified(System.currentTimeMillis())
    }
    /**
     * Unlike take, this leaves both files in place.
     */
    fun peek(ticket: String): ByteArray? = answered(ticket).takeIf { it.exists() }?.readBytes()
    fun drop(ticket: String) {
        answered(ticket).delete()
        asked(ticket).delete()
    }

    /**
     * Age is taken from lastModified, so touch extends only the asking file. Every file in the
     * directory is subject to the age check, answer and temp files included.
     */
    fun sweep(now: Long = System.currentTimeMillis()) {
        where.listFiles()?.forEach { if (now - it.lastModified() > keepFor) it.delete() }
    }
}
