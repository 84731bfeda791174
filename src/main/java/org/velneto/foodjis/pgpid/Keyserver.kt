package org.velneto.foodjis.pgpid

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.velneto.foodjis.R

/**
 * Keyserver lookup and publication over HKP.
 *
 * Every request is recorded to the journal: the owner sees what was asked and
 * what came back, not just that "there was network activity".
 */
class Keyserver(
    private val servers: List<String> = DEFAULT_SERVERS,
    /** Keep asking after one server answers, for a key that should be on all of them. */
    private val askEvery: Boolean = false,
    private val open: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) {
    /** What [lookup] came back with. `bodies` is what we KEPT (cards we could read);
     *  `reached` means some server actually answered, even with nothing. The difference
     *  is the whole point: "nothing came back" is the network failing, "nothing has this
     *  key" is the key not existing, and the owner is told which. */
    class Lookup(val bodies: List<ByteArray>, val reached: Boolean) {
        /** The first card that came back, if any: kept because it was readable, not
         *  because it was the only answer. */
        val body get() = bodies.firstOrNull()
    }

    /** `op=get` is the HKP operation that says "give me the certificate": options=mr
     *  asks for a machine-readable key block instead of an HTML page. */
    fun lookupUrl(server: String, search: String): String {
        val q = URLEncoder.encode(search, "UTF-8")
        return "${endpoint(server)}/pks/lookup?op=get&options=mr&search=$q"
    }

    /** The same lookup for several searches at once, one `search` parameter each. */
    fun lookupUrl(server: String, searches: List<String>): String {
        val q = searches.joinToString("") {
            "&search=${URLEncoder.encode(it, "UTF-8")}"
        }
        return "${endpoint(server)}/pks/lookup?op=get&options=mr$q"
    }

    /** First usable certificate, or null if none of the configured servers had one. */
    fun fetch(search: String): ByteArray? = lookup(search).body

    /** Ask the configured servers in order. Each one it hears from is RECORDED to
     *  the journal before we decide anything about the answer: a card kept is just
     *  one that came back readable. A failed request - timeout, DNS, TLS - says
     *  nothing about whether the key exists.
     *
     *  By default the FIRST server with a usable card settles it; [askEvery] asks
     *  them all instead. */
    fun lookup(search: String): Lookup {
        val found = mutableListOf<ByteArray>()
        var answered = false
        for (server in servers) {
            Journal.asked(R.string.journal_ask, host(server), search)
            val answer = runCatching { ask(lookupUrl(server, search)) }.getOrNull()
            if (answer != null) {
                answered = true
                learn(server, answer)
            }
            if (answer == null) Journal.failed(R.string.journal_unreachable, host(server))
            val body = answer?.body
            when {
                body == null || !carriesCertificate(body) ->
                    Journal.warned(R.string.journal_has_nothing, host(server))
                else -> {
                    found += body
                    if (!askEvery) break
                }
            }
        }
        return Lookup(found, answered)
    }

    /** Batch the searches instead of opening one HTTP connection per fingerprint.
     *  Batch size per server is what the server last reported in [MULTI_HEADER]
     *  (at most [MULTI_MAX]); a 413 with a smaller reported capacity splits the batch
     *  and retries. An unreachable server is left for the next one. By default each
     *  search is settled at the first server that returns a matching certificate;
     *  [askEvery] walks all searches through every configured server. */
    fun lookupMany(searches: List<String>, ids: (ByteArray) -> Set<String>): Lookup {
        val found = mutableListOf<ByteArray>()
        var answered = false
        var wanted = searches.distinct()
        for (server in servers) {
            if (wanted.isEmpty()) break
            val matched = mutableSetOf<String>()
            val pending = ArrayDeque(wanted.chunked(batchFor(server)))
            while (pending.isNotEmpty()) {
                val batch = pending.removeFirst()
                if (batch.size == 1)
                    Journal.asked(R.string.journal_ask, host(server), batch[0])
                else Journal.asked(R.string.journal_ask_many, host(server), batch.size)
                val answer = runCatching {
                    if (batch.size == 1) ask(lookupUrl(server, batch[0]))
                    else ask(lookupUrl(server, batch))
                }.getOrNull()
                if (answer == null) {
                    Journal.failed(R.string.journal_unreachable, host(server))
                    break
                }
                answered = true
                learn(server, answer)
                val claimed = answer.multi
                if (batch.size > 1 && claimed == null) {
                    // No multi-search capacity reported: keep what came back and
                    // ask again for each unmatched search on its own.
                    keep(found, ids, matched, wanted, answer.body)
                    pending.addAll(batch.filter { it !in matched }.map(::listOf))
                    continue
                }
                if (batch.size > 1 && answer.code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE && claimed != null && claimed in 1 until batch.size) {
                    pending.addAll(batch.chunked(claimed))
                    continue
                }
                keep(found, ids, matched, wanted, answer.body)
            }
            if (matched.isEmpty()) Journal.warned(R.string.journal_has_nothing, host(server))
            if (!askEvery) wanted = wanted.filterNot { it in matched }
        }
        return Lookup(found, answered)
    }

    private fun keep(
        found: MutableList<ByteArray>,
        ids: (ByteArray) -> Set<String>,
        matched: MutableSet<String>,
        wanted: List<String>,
        body: ByteArray?,
    ) {
        if (body == null || !carriesCertificate(body)) return
        found += body
        val present = ids(body)
        matched += wanted.filter { covers(present, it) }
    }

    private fun batchFor(server: String): Int {
        val remembered = multi[endpoint(server)] ?: return MULTI_MAX
        return if (remembered == 0) 1 else remembered.coerceAtMost(MULTI_MAX)
    }

    private fun learn(server: String, answer: Answer) {
        multi[endpoint(server)] = answer.multi?.takeIf { it > 0 } ?: 0
    }

    /** Fetch a URL the owner gave outright; null on failure or an empty answer. */
    fun fetchUrl(url: String): ByteArray? {
        Journal.asked(R.string.journal_ask_url, url)
        val body = runCatching { get(url) }
            .onFailure { Journal.failed(R.string.journal_url_failed, url) }
            .getOrNull()
        return body?.takeIf { it.isNotEmpty() }
    }

    /** The server's own name, as the journal prints it. */
    private fun host(server: String): String = server.substringAfter("://").trimEnd('/')

    /** Where a certificate is added on [server]. */
    fun addUrl(server: String): String = endpoint(server) + "/pks/add"

    /** Publish armored certificate text to [servers], sent as the `keytext` form field.
     *  Reports per server whether it accepted the bytes; every refusal or failure is
     *  journalled. */
    fun publish(armored: String): Map<String, Boolean> =
        servers.associateWith { server ->
            Journal.asked(R.string.journal_publish, host(server))
            val took = runCatching {
                post(addUrl(server), "keytext=${URLEncoder.encode(armored, "UTF-8")}")
            }.getOrDefault(false)
            if (took) Journal.done(R.string.journal_published, host(server))
            else Journal.failed(R.string.journal_refused, host(server))
            took
        }

    private fun post(url: String, body: String): Boolean {
        val c = open(url)
        try {
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 15_000; c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", "foodjis-android")
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return c.responseCode in 200..299
        } finally { c.disconnect() }
    }

    private fun get(url: String): ByteArray? = ask(url).body

    private fun ask(url: String): Answer {
        val c = open(url)
        try {
            c.requestMethod = "GET"
            c.connectTimeout = 15_000; c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", "foodjis-android")
            val status = c.responseCode
            val body = if (status == HttpURLConnection.HTTP_OK) c.inputStream.readBytes() else null
            return Answer(status, body, c.getHeaderField(MULTI_HEADER)?.trim()?.toIntOrNull())
        } finally { c.disconnect() }
    }

    /** One HTTP answer: status, body (only on 200) and the multi-search capacity the
     *  server reported, if any. */
    private class Answer(val code: Int, val body: ByteArray?, val multi: Int?)

    companion object {
        const val MAX_SERVERS = 5
        const val MULTI_MAX = 100
        const val HKP_PORT = 11371
        const val MULTI_HEADER = "X-HKP-Multi-Search"
        val DEFAULT_SERVERS = listOf("hkps://keys.openpgp.org", "hkps://keyserver.ubuntu.com")
        private val multi = ConcurrentHashMap<String, Int>()

        /** Forgets every server's learned batch capacity. */
        @androidx.annotation.VisibleForTesting
        internal fun forgetMultiSearch() = multi.clear()

        /** Whether [ids] holds the key a search asks for. A 16-character id also
         *  covers the same key's 8-character form. */
        fun covers(ids: Set<String>, search: String): Boolean {
            val identity = search.removePrefix("0x").removePrefix("0X").uppercase()
            if (identity in ids) return true
            return identity.length == 8 &&
                ids.any { it.length == 16 && it.endsWith(identity) }
        }

        /** What the owner actually configured: the real, usable servers, once each, our cap. */
        fun servers(lines: List<String>): List<String> =
            lines.mapNotNull(::canonical).distinct().take(MAX_SERVERS)

        /** The non-blank lines that are NOT usable servers: so a list that asks for
         *  something the app cannot honour identifies it, instead of silently dropping to
         *  whatever else was there. */
        fun unreadable(lines: List<String>): List<String> =
            lines.map { it.trim() }.filter { it.isNotEmpty() && canonical(it) == null }

        /** One usable server in its stored form, or null: [endpoint] must give an http or
         *  https URL with a non-empty host free of whitespace. */
        fun canonical(typed: String): String? {
            val url = runCatching { URL(endpoint(typed)) }.getOrNull() ?: return null
            if (url.protocol !in setOf("http", "https") ||
                url.host.isNullOrEmpty() ||
                url.host.any { it.isWhitespace() }) return null
            val path = url.path.trimEnd('/')
            return when {
                url.protocol == "https" -> "hkps://${url.authority}$path"
                url.port == HKP_PORT -> "hkp://${url.host}$path"
                else ->
                    "http://${url.host}:${if (url.port == -1) 80 else url.port}$path"
            }
        }

        /** A server as a URL: `hkp://` becomes http (on [HKP_PORT] when no port is given),
         *  `hkps://` becomes https, http and https keep their scheme. Anything else passes
         *  through unchanged. */
        fun endpoint(server: String): String {
            val line = server.trim().trimEnd('/')
            val schemeEnd = line.indexOf("://")
            val scheme = if (schemeEnd < 0) "" else line.substring(0, schemeEnd).lowercase()
            val rest = if (schemeEnd < 0) line else line.substring(schemeEnd + 3)
            return when (scheme) {
                "hkp" -> {
                    val authority = rest.substringBefore('/').substringAfterLast(']')
                    if (':' in authority) "http://$rest" else {
                        val host = rest.substringBefore('/')
                        "http://${host}:$HKP_PORT${rest.substring(host.length)}"
                    }
                }
                "hkps", "https" -> "https://$rest"
                "http" -> "http://$rest"
                else -> line
            }
        }

        /** Whether a response body looks like a certificate: a recognised text marker, or a
         *  binary start that is a public-key packet tag. */
        fun carriesCertificate(body: ByteArray): Boolean {
            if (body.isEmpty()) return false   // looking only at the start would find nothing here
            if (String(body, Charsets.ISO_8859_1).contains("-----BEGIN PGP PUBLIC KEY BLOCK-----")) return true
            // Public-key packet: old-format tag 6 (0x98..0x9B) or new-format tag 6 (0xC6).
            val tag = body[0].toInt() and 0xFF
            return tag in 0x98..0x9B || tag == 0xC6
        }
    }
}
