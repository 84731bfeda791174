package org.velneto.foodjis

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.SshAgent
import org.velneto.foodjis.pgpid.SshAgent.Key

/**
 * A local SSH agent on 127.0.0.1:[PORT]. Each signing request is put to the person through [page] and waits for
 * [answer] or [cancel].
 */
object SshAgentServer {
    const val PORT = 12500

    /** How long a signing request waits for the person's answer. */
    const val PATIENCE = 60L // seconds

    private const val MAX_CLIENTS = 8

    private const val BACKLOG = 8

    private const val IDLE_MS = 2 * 60 * 1000

    private const val REQUEST_IDENTITIES = 11.toByte()

    private const val FAILURE = 5.toByte()

    private const val PROBE_MS = 500

    @Volatile
    var page: Page? = null
        set(value) {
            field = value
            // A request asked before any page was attached is announced as soon as one attaches,
            // so it is not missed.
            if (value != null && pending != null) main.post { page?.asked() }
        }

    /** The served keys, read once and kept until the agent stops. */
    @Volatile
    private var keys: List<Key>? = null

    /**
     * The first request loads the keys on its own thread; later requests reuse them until stop
     * clears them.
     */
    private fun keys(app: Context): List<Key> = keys ?: SshKeys.served(app).map { it.key }.also { keys = it }

    /**
     * Replaces the cached keys without blocking the caller, so a running agent picks up changed
     * keys.
     */
    private fun reread(app: Context) = Thread {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        keys = SshKeys.served(app).map { it.key }
    }.start()

    enum class Gate {
        /** Requests are answered. */
        OPEN,

        /** Requests wait until [decide] is called, at most a minute. */
        HELD,

        /** Every request refused under it. */
        REFUSED,
    }

    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var listener: ServerSocket? = null

    @Volatile
    private var gate = Gate.OPEN

    /** Whether the running listener was started as a temporary one. */
    @Volatile
    var temporary = false
        private set

    private val decided = Object()

    /**
     * Starts the agent if it is switched on, and rereads the keys in the background.
     */
    fun ensure(context: Context) {
        if (!SshKeys.agentOn(context)) return
        if (start(context, Gate.OPEN, temporary = false)) reread(context.applicationContext)
    }

    /**
     * Opens the socket, if it is not already. `true` if it is listening afterwards; an already open socket only
     * gets the new gate.
     */
    @Synchronized
    fun start(context: Context, how: Gate, temporary: Boolean): Boolean {
        val app = context.applicationContext
        // An open socket is reused. A non-temporary start makes the listener permanent, but a
        // temporary start never downgrades a permanent one.
        listener?.let { if (!it.isClosed) {
            if (!temporary) this.temporary = false
            decide(how)
            return true
        } }
        val socket = try {
            // Bound to loopback only. reuseAddress lets a restart bind again while the old port
            // lingers after close.
            // A socket that fails to bind is closed before the failure is handled below.
            ServerSocket().apply {
                runCatching { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), BACKLOG) }
                    .onFailure { close(); throw it }
            }
        } catch (_: BindException) {
            // The probe connects over the network, so it runs off the caller's thread, which may
            // be the main thread.
            Thread { taken(app) }.start()
            return false
        } catch (_: IOException) { return false }
        // The listener is set before the accept thread starts, so stop can close it at any time.
        listener = socket
        this.temporary = temporary
        gate = how
        Journal.asked(R.string.journal_action, app.getString(R.string.journal_ssh_agent, PORT))
        Thread { accept(app, socket) }.start()
        return true
    }

    fun decide(how: Gate) = synchronized(decided) { gate = how; decided.notifyAll() }

    @Synchronized
    fun stop() {
        // Closing makes the blocked accept throw, which ends the accept loop.
        listener?.runCatching { close() }
        listener = null
        keys = null
        temporary = false
        // REFUSED wakes connections parked in waitGate and answers them with FAILURE.
        decide(Gate.REFUSED) // and free the connections parked under the old gate
    }

    val pending: Asked? get() = pendingAsk
    @Volatile
    private var pendingAsk: Asked? = null
    /**
     * Capacity 1, so the first answer or cancel wins and later offers are dropped.
     */
    private val answered = ArrayBlockingQueue<Any>(1)
    private val CANCELLED = Any()
    private val signing = Any()

    /**
     * With nothing pending, a cancel would only leave a stale token in the queue.
     */
    fun cancel() { if (pendingAsk != null) answered.offer(CANCELLED) }

    fun answer(what: Any) { answered.offer(what) }

    /** The port is in use: probe it to tell an SSH server apart from anything else, and tell the person. */
    private fun taken(app: Context) {
        val greeting = runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), PROBE_MS)
                s.soTimeout = PROBE_MS
                val b = ByteArray(8)
                // At most 8 bytes within PROBE_MS is enough for an "SSH-" banner. A timeout or
                // error gives "".
                val n = s.getInputStream().read(b)
                if (n > 0) String(b, 0, n, Charsets.US_ASCII) else ""
            }
        }.getOrDefault("")
        val said = if (greeting.startsWith("SSH-")) app.getString(R.string.sshagent_taken_ssh, PORT)
        else app.getString(R.string.sshagent_taken, PORT)
        Journal.done(R.string.journal_openpgp_said, app.getString(R.string.sshagent_title), said)
        main.post { Toast.makeText(app, said, Toast.LENGTH_LONG).show() }
    }

    private fun accept(app: Context, socket: ServerSocket) {
        val open = AtomicInteger(0)
        while (!socket.isClosed) {
            // accept throws once the socket is closed, so null ends the loop.
            val link = runCatching { socket.accept() }.getOrNull() ?: return
            // At most MAX_CLIENTS connections per listener; a ninth is closed at once.
            if (open.incrementAndGet() > MAX_CLIENTS) {
                open.decrementAndGet()
                link.runCatching { close() }
                continue
            }
            Thread {
                try { serve(app, link) } finally { open.decrementAndGet() }
            }.start()
        }
    }

    /** Open connections that have sent at least one request. */
    private val live = AtomicInteger(0)

    private fun serve(app: Context, link: Socket) {
        var usedThis = false
        var listed = false
        var signedAny = false
        link.use {
            // A connection silent for 2 minutes times out on read and ends.
            it.soTimeout = IDLE_MS
            while (true) {
                // An unreadable request or end of stream closes the connection.
                val request = runCatching { SshAgent.read(it.getInputStream()) }.getOrNull() ?: break
                if (!usedThis) {
                    usedThis = true
                    live.incrementAndGet()
                }
                // The gate is checked for every request, not once per connection.
                val answer = if (waitGate()) {
                    if (request.isNotEmpty() && request[0] == REQUEST_IDENTITIES) listed = true
                    SshAgent.answer(request, keys(app)) { key, challenge ->
                        signedAny = true
                        sign(key, challenge)
                    }
                } else byteArrayOf(FAILURE)
                val sent = runCatching {
                    it.getOutputStream().write(SshAgent.framed(answer))
                    it.getOutputStream().flush()
                }
                if (sent.isFailure) break
            }
        }
        // A connection that never sent a request was never counted in live.
        if (!usedThis) return
        // The last connection closed after listing keys without signing anything: tell the page.
        if (live.decrementAndGet() == 0 && listed && !signedAny && pendingAsk == null) {
            lastUnused = System.currentTimeMillis()
            main.post { page?.unused() }
        }
    }

    /** Waits up to a minute while the gate is held; `true` if it is open afterwards. */
    private fun waitGate(): Boolean = synchronized(decided) {
        val since = System.currentTimeMillis()
        // Rechecks every second and gives up after 60 s. A HELD gate that times out yields false,
        // so the request gets FAILURE.
        while (gate == Gate.HELD && System.currentTimeMillis() - since < 60_000L) decided.wait(1000)
        gate == Gate.OPEN
    }

    /** One request at a time: puts it to the person and waits for the signature, or gives up after [PATIENCE]. */
    private fun sign(key: Key, challenge: ByteArray): ByteArray? {
        val login = SshAgent.loginOf(challenge, key.blob) ?: return null // not parsed is not signed
        synchronized(signing) {
            // A second signing request while one is pending is refused at once.
            if (pendingAsk != null) return null
            // Drops any late answer to an earlier request so it cannot be taken as this one's.
            answered.clear()
            pendingAsk = Asked(key.fingerprint, challenge, login)
        }
        main.post { page?.asked() }
        // A timeout or interrupt gives null. CANCELLED is not a ByteArray, so it also signs
        // nothing.
        val said = runCatching { answered.poll(PATIENCE, TimeUnit.SECONDS) }.getOrNull()
        pendingAsk = null
        return said as? ByteArray
    }

    class Asked(val fingerprint: String, val challenge: ByteArray, val login: String)

    /** When the last connection closed after listing keys without signing; 0 if never. */
    @Volatile
    var lastUnused: Long = 0
        private set

    interface Page {
        fun asked()
        /** Keys were listed but nothing was signed. */
        fun unused()
    }
}
