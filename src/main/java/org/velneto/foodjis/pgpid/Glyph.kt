package org.velneto.foodjis.pgpid

/**
 * Ein kleines Symbol vor jeder `uid`-Zeile zeigt auf einen Blick, ob es eine
 * E-Mail-Adresse, ein Telefon oder eine Adresse ist.
 */
object Glyph {

  const val EMAIL = "✉"
  const val PHONE = "☏"
  const val ADDRESS = "⌂"
  const val URL = "↗"
  const val KEY = "\uD83D\uDD11"
  const val CARD = "\uD83D\uDCB3"
  const val CERTIFICATE = "📜"
  const val GEO = "◎"                // Ort
  const val LANG = "\u2690"          // Sprache
  const val NAME = "👤"             // Person (aus VCARD-FN:)
  const val NOTE = "✎"              // Notiz
  const val SHARE = "\u29C9"

  /**
   * Prefixes are case-sensitive, and none is a prefix of another, so order does not matter. KEY,
   * CARD, CERTIFICATE and SHARE are never returned, and "UID:" entries give null.
   */
  fun of(userId: String): String? = when {
    userId.startsWith("EMAIL") -> EMAIL
    userId.startsWith("TEL") -> PHONE
    userId.startsWith("ADR") -> ADDRESS
    userId.startsWith("URL") -> URL
    userId.startsWith("GEO") -> GEO
    userId.startsWith("LANG") -> LANG
    userId.startsWith("FN") -> NAME              // der vCard-Anzeigename
    userId.startsWith("NOTE") -> NOTE
    else -> null
  }
}
