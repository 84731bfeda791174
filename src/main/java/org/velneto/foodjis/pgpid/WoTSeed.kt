package org.velneto.foodjis.pgpid

/** Seeds an empty store from the bundled certificates, then fetches each seed address. */
object WoTSeed {
    private val searches = listOf("first-seed@wot.example", "second-seed@wot.example")

    fun seedIfEmpty(
        store: CertStore,
        certGet: CertGet = CertGet(store),
        bundled: () -> List<ByteArray> = { emptyList() },
    ) {
        // Any existing certificate skips all seeding.
        if (store.list().isNotEmpty()) return
        // A failing bundle or certificate is skipped, so one bad entry never stops the rest.
        runCatching { bundled() }.getOrDefault(emptyList()).forEach {
            runCatching { certGet.importResponse(it) }
        }
        // Fetch failures are ignored.
        searches.forEach { runCatching { certGet.fetch(it) } }
    }
}
