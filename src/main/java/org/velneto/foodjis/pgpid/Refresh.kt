package org.velneto.foodjis.pgpid

import org.velneto.foodjis.R

/**
 * Keeps held certs in step with the outside world.
 *
 * Two things get refreshed across one walk. Each key's own copy is taken again.
 * And anyone who signed one of those keys is asked for, which is how routes
 * grow. This only grows a route from keys already held.
 *
 * A miss changes nothing: the copy held is kept. Fetches go through CertGet.
 */
object Refresh {

  /** Cap on the route walk. */
  const val MAX_DEPTH = 6

  /** What a refresh run found. */
  data class Report(val asked: Int, val changed: Int, val gained: Int)

  /**
   * Re-take each of `from` and walk `depth` levels of its route outward,
   * blocking.
   */
  fun run(store: CertStore, certGet: CertGet, from: List<String>, depth: Int): Report {
    val before = store.list().map { Cert.of(it).fingerprint }.toSet().size
    val asked = linkedSetOf<String>() // every key id asked, this run only
    /**
     * Keeps only the first of each id, compared upper-cased, so a repeat in any case is asked
     * once.
     */
    var level = from.filter { asked.add(it.uppercase()) }
    var changed = 0
    // Held bytes before, by key id: "changed" is decided from what was KEPT,
    // not from what came back.
    val held = level.associateWith { store.get(it)?.encoded }
    /**
     * A failed fetch is ignored; each outcome is read back from the store, where a miss leaves the
     * old copy.
     */
    runCatching { certGet.fetchMany(level.map { "0x$it" }) }
    for (id in level) {
      val b = held[id]
      val a = store.get(id)
      val name = a?.let { CertDisplay.name(Cert.of(it)) } ?: id
      when {
        a == null ->
          Journal.warned(R.string.journal_cert_absent, name)
        b == null ->         { changed++; Journal.done(R.string.journal_cert_new, name) }
        !b.contentEquals(a.encoded) -> { changed++; Journal.done(R.string.journal_cert_changed, name) }
        else ->              Journal.said(R.string.journal_cert_same, name)
      }
    }
    /**
     * Negative depth walks nothing; anything past MAX_DEPTH stops at six levels.
     */
    repeat(depth.coerceIn(0, MAX_DEPTH)) {
      val next = buildList {
        for (id in level) {
          val cert = store.get(id) ?: continue
          CertSigs.of(cert, store, true)
            .filterNot { it.self }
            .forEach { if (asked.add(it.keyId.uppercase())) add("0x${it.keyId}") }
        }
      }
      // The next level is whatever the fetch returned, so a failed fetch ends the walk early.
      level = if (next.isEmpty()) emptyList()
              else runCatching { certGet.fetchMany(next) }.getOrDefault(emptyList())
    }
    /**
     * Gained counts distinct fingerprints held, after minus before.
     */
    val after = store.list().map { Cert.of(it).fingerprint }.toSet().size
    return Report(asked.size, changed, after - before)
  }

  /** Everything held, walked to [depth]. */
  fun all(store: CertStore, certGet: CertGet, depth: Int = 1): Report =
    run(store, certGet, store.list().map { Cert.of(it).fingerprint }, depth)
}
