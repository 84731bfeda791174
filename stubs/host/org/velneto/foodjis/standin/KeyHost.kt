// Stand-in for the keyservers (HKP lookup and add) and for the mail domains' Web Key Directories
// (WKD, over https), on 127.0.0.1 with the JDK's HTTP servers. The test JVM trusts its TLS
// certificate, and reaches the mail domains it serves through it, whatever their address; so too the
// product's own keyserver name (ToToken.KEYSERVER_HOST), for the lookup URL written on cards.
package org.velneto.foodjis.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless
import org.velneto.foodjis.pgpid.ToToken

/**
 * A keyserver at [url] (`http://127.0.0.1:PORT`), holding the certificates given to [hold] or
 * posted to `/pks/add`, and the Web Key Directories of the addresses given to [wkd].
 */
class KeyHost : AutoCloseable {
    private val held = ConcurrentHashMap<String, PGPPublicKeyRing>()

    /** WKD entries by "domain/hash". */
    private val directory = ConcurrentHashMap<String, PGPPublicKeyRing>()

    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)

    /** The https side, made when the first WKD entry is. */
    private var https: HttpsServer? = null

    /** The way in to [https] for the mail domains: an HTTP proxy that only tunnels (CONNECT). */
    private var tunnel: ServerSocket? = null

    val url: String = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/pks/lookup") { answer(it) { lookup(it) } }
        http.createContext("/pks/add") { answer(it) { add(it) } }
        http.start()
        Tls.routes[ToToken.KEYSERVER_HOST] = door()
    }

    @Synchronized
    private fun door(): InetSocketAddress {
        Tls.install()
        val open = tunnel ?: ServerSocket(0, 50, LOOPBACK).also { socket ->
            https = HttpsServer.create(InetSocketAddress(LOOPBACK, 0), 0).apply {
                httpsConfigurator = HttpsConfigurator(Tls.context)
                createContext("/.well-known/openpgpkey/") { answer(it) { wellKnown(it) } }
                createContext("/pks/lookup") { answer(it) { lookup(it) } }
                start()
            }
            tunnel = socket
            thread(isDaemon = true, name = "wkd tunnel") {
                while (!socket.isClosed) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { splice(client) }
                }
            }
        }
        return InetSocketAddress(LOOPBACK, open.localPort)
    }

    /** Keeps [certificate], merged with what is already held under its fingerprint. */
    fun hold(certificate: PGPPublicKeyRing) {
        held.merge(hex(certificate.publicKey.fingerprint), certificate) { kept, new -> PGPainless.mergeCertificate(kept, new) }
    }

    /** What is held under [fingerprint], if anything. */
    fun certificate(fingerprint: String): PGPPublicKeyRing? = held[fingerprint.uppercase()]

    /** Publishes [certificate] in the Web Key Directory of [address]'s domain. */
    fun wkd(address: String, certificate: PGPPublicKeyRing) {
        val local = address.substringBeforeLast('@')
        val domain = address.substringAfterLast('@').lowercase()
        directory["$domain/${wkdHash(local)}"] = certificate
        val door = door()
        Tls.routes["openpgpkey.$domain"] = door
        Tls.routes[domain] = door
    }

    @Synchronized
    override fun close() {
        http.stop(0)
        tunnel?.let { socket -> Tls.routes.values.removeIf { it.port == socket.localPort } }
        runCatching { tunnel?.close() }
        https?.stop(0)
    }

    /** HKP get: one or more `search`es, each a fingerprint or key id (0x...) or an address. */
    private fun lookup(x: HttpExchange): Reply {
        val query = form(x.requestURI.rawQuery)
        val searches = query["search"].orEmpty()
        x.responseHeaders.add("X-HKP-Multi-Search", "$MULTI")
        if (query["op"] != listOf("get")) return Reply(501, "only op=get")
        if (searches.isEmpty()) return Reply(400, "no search")
        if (searches.size > MULTI) return Reply(413, "at most $MULTI searches")
        val found = searches.flatMap(::find).distinctBy { hex(it.publicKey.fingerprint) }
        if (found.isEmpty()) return Reply(404, "no such key")
        return Reply(200, armored(found), "application/pgp-keys")
    }

    private fun find(search: String): List<PGPPublicKeyRing> {
        val s = search.trim()
        if (s.startsWith("0x", ignoreCase = true)) {
            val id = s.substring(2).uppercase()
            if (id.length !in setOf(8, 16, 40)) return emptyList()
            return held.values.filter { ring -> ring.publicKeys.asSequence().any { hex(it.fingerprint).endsWith(id) } }
        }
        val address = s.lowercase()
        // Anything else, such as an eid, is a text search within the user ids.
        if (!ADDRESS.matches(s)) return held.values.filter { ring ->
            s.isNotEmpty() && ring.publicKey.userIDs.asSequence().any { it.lowercase().contains(address) }
        }
        return held.values.filter { ring ->
            ring.publicKey.userIDs.asSequence().any { uid -> ADDRESS.findAll(uid).any { it.value.lowercase() == address } }
        }
    }

    /** HKP add: the `keytext` form field, one or more certificates. */
    private fun add(x: HttpExchange): Reply {
        if (x.requestMethod != "POST") return Reply(405, "POST only")
        val text = form(x.requestBody.readBytes().toString(Charsets.UTF_8))["keytext"]?.firstOrNull()
            ?: return Reply(400, "no keytext")
        val rings = runCatching { PGPainless.readKeyRing().publicKeyRingCollection(text.byteInputStream()).toList() }
            .getOrNull().orEmpty()
        if (rings.isEmpty()) return Reply(422, "no certificate")
        rings.forEach(::hold)
        return Reply(200, "added ${rings.joinToString { hex(it.publicKey.fingerprint) }}")
    }

    /** WKD, advanced (openpgpkey.DOMAIN/.well-known/openpgpkey/DOMAIN/hu/HASH) or direct (DOMAIN/.well-known/openpgpkey/hu/HASH). */
    private fun wellKnown(x: HttpExchange): Reply {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = x.requestURI.path.removePrefix("/.well-known/openpgpkey/")
        val domain = if (host.startsWith("openpgpkey.")) host.removePrefix("openpgpkey.") else host
        val hash = when {
            host.startsWith("openpgpkey.") && path.startsWith("$domain/hu/") -> path.removePrefix("$domain/hu/")
            path.startsWith("hu/") -> path.removePrefix("hu/")
            else -> return Reply(404, "not here")
        }
        val ring = directory["$domain/$hash"] ?: return Reply(404, "no such address")
        return Reply(200, ring.encoded, "application/octet-stream")
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "text/plain") {
        constructor(code: Int, text: String) : this(code, text.toByteArray())
    }

    private fun answer(x: HttpExchange, serve: (HttpExchange) -> Reply) {
        val reply = runCatching { serve(x) }.getOrElse { Reply(500, it.toString()) }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        // Not Kotlin's use: its suppressed-exception path reaches for android.os.Build outside Robolectric.
        runCatching { x.responseBody.write(reply.body) }
        x.close()
    }

    /** A CONNECT request, then bytes both ways between the client and [https]. */
    private fun splice(client: Socket) = client.use {
        val input = client.getInputStream()
        val head = head(input)
        if (!head.startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return@use
        }
        Socket(LOOPBACK, https!!.address.port).use { server ->
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val up = thread(isDaemon = true) {
                runCatching { input.copyTo(server.getOutputStream()) }
                runCatching { server.shutdownOutput() }
            }
            runCatching { server.getInputStream().copyTo(client.getOutputStream()) }
            runCatching { client.shutdownOutput() }
            up.join(5_000)
        }
    }

    /** The request line and headers, up to the empty line. */
    private fun head(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (!out.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1)
    }

    /**
     * The test JVM's side: one TLS key and certificate, made at run time, which the server shows and
     * the client trusts (besides the usual ones), and the mail domains routed to their [KeyHost].
     */
    private object Tls {
        private val PASSWORD = "stand-in".toCharArray()
        val routes = ConcurrentHashMap<String, InetSocketAddress>()
        val context: SSLContext

        init {
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            val certificate = selfSigned(pair)
            val keys = KeyStore.getInstance("PKCS12", "SUN").apply {
                load(null, null)
                setKeyEntry("host", pair.private, PASSWORD, arrayOf(certificate))
            }
            val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }.keyManagers
            val usual = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
            val trust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = usual.checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (chain.firstOrNull() != certificate) usual.checkServerTrusted(chain, authType)
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = usual.acceptedIssuers + certificate
            }
            context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, arrayOf(trust), null) }
        }

        /**
         * Makes this JVM's https trust the certificate and reach the routed names. Done for each host
         * anew: each Robolectric sandbox has its own copy of this object, but the defaults are the JVM's.
         */
        fun install() {
            if (ProxySelector.getDefault() === selector) return
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { host, session -> routes.containsKey(host.lowercase()) || verifier.verify(host, session) }
            ProxySelector.setDefault(selector)
        }

        // The JVM's own, as they stood when this copy was made.
        private val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        private val proxies: ProxySelector? = ProxySelector.getDefault()
        private val selector = object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                routes[uri.host?.lowercase()]?.let { listOf(Proxy(Proxy.Type.HTTP, it)) }
                    ?: proxies?.select(uri) ?: listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI, at: SocketAddress, e: java.io.IOException) {
                proxies?.connectFailed(uri, at, e)
            }
        }

        private fun selfSigned(pair: java.security.KeyPair): X509Certificate {
            val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger.valueOf(now)))
                setIssuer(X500Name("CN=KeyHost stand-in"))
                setSubject(X500Name("CN=KeyHost stand-in"))
                setStartDate(Time(Date(now - 3_600_000)))
                setEndDate(Time(Date(now + 30L * 86_400_000)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
                setSignature(algorithm)
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withRSA", "SunRsaSign").run {
                initSign(pair.private)
                update(tbs.encoded)
                sign()
            }
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            return CertificateFactory.getInstance("X.509", "SUN").generateCertificate(der.inputStream()) as X509Certificate
        }
    }

    private companion object {
        val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        /** How many searches one lookup may carry, as the X-HKP-Multi-Search header says. */
        const val MULTI = 10

        val ADDRESS = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

        /** WKD: z-base-32 of the SHA-1 of the lowercased local part. */
        fun wkdHash(local: String): String {
            val digest = MessageDigest.getInstance("SHA-1").digest(local.lowercase().toByteArray())
            val alphabet = "ybndrfg8ejkmcpqxot1uwisza345h769"
            val bits = BigInteger(1, digest).toString(2).padStart(160, '0')
            return bits.chunked(5).joinToString("") { alphabet[it.toInt(2)].toString() }
        }

        fun form(text: String?): Map<String, List<String>> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.groupBy({ it.first }, { it.second })

        fun armored(rings: List<PGPPublicKeyRing>): ByteArray {
            val out = ByteArrayOutputStream()
            ArmoredOutputStream(out).use { armour -> rings.forEach { it.encode(armour) } }
            return out.toByteArray()
        }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    }
}
