/*
 * Checks three-of-five secret splitting: any three sheets rebuild the secret in any order and a
 * repeated sheet is noticed. Two sheets are not enough, and a sheet from another split is refused.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SecretSheetsTest {
    /**
     * A fixed 200-byte pattern, so a wrong reassembly shows as a byte mismatch.
     */
    private val secret = ByteArray(200) { (it * 7 + 3).toByte() }

    @Test
    fun anyThreeOfFiveSheetsGiveTheSecretBack() {
        val sheets = SecretSheets.fragments(secret.copyOf())
        assertEquals(5, sheets.size)
        for (chosen in listOf(listOf(0, 1, 2), listOf(4, 2, 0), listOf(1, 3, 4))) {
            val collector = SecretSheets.Collector()
            chosen.forEach { assertEquals(SecretSheets.Taken.NEW, collector.take(sheets[it])) }
            assertEquals(SecretSheets.Taken.ALREADY_HELD, collector.take(sheets[chosen[0]]))
            assertArrayEquals(secret, collector.assemble())
        }
    }

    @Test
    fun twoSheetsAreRefusedAndSetsDoNotMix() {
        val collector = SecretSheets.Collector()
        val sheets = SecretSheets.fragments(secret.copyOf())
        collector.take(sheets[0])
        collector.take(sheets[1])
        assertFalse(collector.complete)
        assertThrows(SecretSheets.Unreadable::class.java) { collector.assemble() }
        // A second split of the same secret, needing all three of its sheets; a collector already
        // holding sheets of the first split must refuse its sheet.
        val cut = SecretSheets.fragments(secret.copyOf(), splits = 3, threshold = 3)
        assertThrows(SecretSheets.Unreadable::class.java) { collector.take(cut[2]) }
    }
}
