package org.velneto.foodjis.openpgp

import java.io.File

/**
 * The package names of the apps that have been allowed, kept in a file one to a line.
 */
class Consent(private val file: File) {

    fun allows(packageName: String): Boolean = packageName in this.all()

    fun allow(packageName: String) {
        // Blank names are never stored.
        if (packageName.isBlank() || this.allows(packageName)) {
            return
        }
        // Creates the directory so the first append succeeds.
        this.file.parentFile?.mkdirs()
        this.file.appendText(packageName.trim() + "\n")
    }

    /** Takes a package off the list. */
    fun forget(packageName: String) {
        val remaining = this.all().filterNot { it == packageName }
        this.file.parentFile?.mkdirs()
        // The whole file is rewritten. With nothing left it becomes empty.
        this.file.writeText(remaining.joinToString("") { "$it\n" })
    }

    fun all(): List<String> = runCatching {
        // A missing or unreadable file reads as no app allowed, and blank lines are skipped.
        if (!this.file.exists()) emptyList() else this.file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    }.getOrDefault(emptyList())
}
