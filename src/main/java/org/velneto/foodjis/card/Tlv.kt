package org.velneto.foodjis.card

/** Parsing of BER-TLV encoded card replies. */
object Tlv {
    /**
     * offset is where the value starts in the array that was parsed, not where the tag starts.
     */
    data class Record(val tag: Int, val offset: Int, val length: Int)

    /** Tags can run to two bytes and lengths to three; parsing stops at anything malformed. */
    fun records(data: ByteArray, from: Int = 0, until: Int = data.size): List<Record> {
        val out = ArrayList<Record>()
        var i = from
        while (i < until) {
            var tag = data[i++].toInt() and 0xFF
            // Low five bits all set means one more tag byte follows, e.g. 5F 50 gives 0x5F50.
            if (tag and 0x1F == 0x1F) {
                if (i >= until) break
                tag = (tag shl 8) or (data[i++].toInt() and 0xFF)
            }
            if (i >= until) break
            var len = data[i++].toInt() and 0xFF
            // Long form: 81 xx or 82 xx xx, e.g. 82 01 00 gives 256. A length byte of 80, or more
            // than three length bytes, ends parsing.
            if (len and 0x80 != 0) {
                val extra = len and 0x7F
                if (extra == 0 || extra > 3 || i + extra > until) break
                len = 0
                repeat(extra) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
            }
            // A truncated value ends the list, and records before it are kept.
            if (len < 0 || i + len > until) break
            // Constructed values are not entered; findNested goes one level down per tag.
            out += Record(tag, i, len)
            i += len
        }
        return out
    }

    /** The value of the first record with this tag, or null. */
    fun find(data: ByteArray, tag: Int, from: Int = 0, until: Int = data.size): ByteArray? =
        records(data, from, until).firstOrNull { it.tag == tag }
            ?.let { data.copyOfRange(it.offset, it.offset + it.length) }

    /** Follows the tags in path, one level down each, or returns null where one is missing. */
    fun findNested(data: ByteArray, vararg path: Int): ByteArray? {
        var current = data
        // Each tag is looked up only inside the value of the tag before it.
        for (tag in path) current = find(current, tag) ?: return null
        return current
    }
}
