/*
 * Exercises the app's SSH agent from both ends under Robolectric. A Client speaks the
 * length-prefixed agent protocol over a TCP socket to SshAgentServer.PORT on localhost, while
 * Stage drives the screens, dialogs and a software card. Requests that wait on SshAgentActivity
 * are sent from another thread with CompletableFuture, because the test thread must keep idling
 * the main looper for dialogs to show and the card to be read. The strings, wire and login helpers
 * build SSH wire data and Read parses the replies. The expected key and fingerprint are derived
 * from the holder's secret slot with index 2.
 */
package org.velneto.foodjis

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.CardReader

/** The SSH agent: served on 127.0.0.1:12500 as the app starts it, lent a card by SshAgentActivity, explained by SshActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class SshTest {

    /**
     * Clears the server's page, stops the server and forgets any held PIN after every test, failed
     * ones included, so the next test finds no agent or PIN left over.
     */
    @After
    fun stopTheAgent() {
        SshAgentServer.page = null
        SshAgentServer.stop()
        PinCache.forget()
    }

    /**
     * Tapping the switch on ConfActivity must set Settings.sshAgent and start serving at once. The
     * one listed identity must be the card key's ssh-ed25519 blob, with a comment that starts with
     * Stage.EID and ends with the key's hex fingerprint.
     */
    @Test
    fun theSwitchServesTheAnchorsKeyToSshClients(): Unit = Stage().use { stage ->
        val holder = stage.holder()
        stage.tap(stage.open(ConfActivity::class.java), stage.app.getString(R.string.conf_ssh_switch))
        assertTrue(stage.settings.sshAgent)
        // single() fails the test if the agent lists no key or more than one.
        val (blob, comment) = Client().use { it.identities() }.single()
        assertArrayEquals(wire(point(holder)), blob)
        assertTrue(comment, comment.startsWith(Stage.EID) && comment.endsWith(fingerprint(holder)))
    }

    /**
     * Two sign requests go over one connection. On the first a PIN is typed into the dialog; the
     * second passes without one, taking the PIN the app kept from the first.
     */
    @Test
    fun aLoginIsSignedByTheCardWithTheTypedThenTheHeldPin(): Unit = Stage().use { stage ->
        stage.settings.sshAgent = true
        val holder = stage.holder() // the new anchor starts the agent, as App sets it up
        Client().use { client ->
            val blob = client.identities().single().first
            // The order matters: the false pass relies on the PIN held after the true pass.
            for (typed in listOf(true, false)) {
                // A fresh errand screen is opened on each pass, because gone finishes and destroys
                // the previous one at the end of the pass.
                val screen = errand(stage, "example.org")
                val data = login(blob, "alice")
                // Kept so the wait below can tell a newly shown dialog from the one already on
                // top.
                val before = ShadowAlertDialog.getLatestAlertDialog()
                // Sent on another thread because the agent answers only after the card has signed.
                // The loop below polls up to 1000 times at 10 ms, about ten seconds, idling the
                // main looper each time until a new dialog is on top.
                val reply = CompletableFuture.supplyAsync { client.sign(blob, data) }
                // The request reaches the screen: a PIN is asked, or the held one taken.
                repeat(1000) { if (ShadowAlertDialog.getLatestAlertDialog() === before) { Thread.sleep(10); stage.idle() } }
                // Only the first pass expects a PIN dialog: its single EditText gets the PIN and
                // OK is pressed.
                if (typed) {
                    val code = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                    Stage.views(code.window!!.decorView).filterIsInstance<EditText>().single().setText("123456")
                    press(stage, stage.app.getString(android.R.string.ok))
                }
                // Joins the text of every TextView in the top dialog, with non-text views adding
                // empty entries, so only containment is checked.
                val shown = Stage.views((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView)
                    .joinToString { (it as? TextView)?.text ?: "" }
                assertTrue(shown, shown.contains(stage.app.getString(R.string.sshagent_errand, "example.org")))
                // The card is presented to the errand screen only after the PIN step; the reply is
                // then awaited for at most 30 seconds.
                val card = CardReader.present(holder.card, screen.get())
                val signature = reply.get(30, TimeUnit.SECONDS)
                // takeAway and await end this presentation before the next pass presents the same
                // card again.
                card.takeAway()
                card.await()
                // 14 is SSH_AGENT_SIGN_RESPONSE. The rest is one SSH string that itself holds two
                // strings: the algorithm name and the raw Ed25519 signature.
                assertEquals(14, signature[0].toInt())
                val raw = Read(signature.copyOfRange(1, signature.size)).string().let(::Read)
                assertEquals("ssh-ed25519", String(raw.string()))
                // Checks the signature over exactly the bytes that were sent, using the public key
                // derived from the holder's secret, so a pass proves the card's key signed them.
                assertTrue(Ed25519Signer().run {
                    init(false, Ed25519PublicKeyParameters(point(holder), 0)); update(data, 0, data.size); verifySignature(raw.string())
                })
                // The errand screen must finish by itself once the login is signed.
                gone(screen, stage)
            }
        }
    }

    /**
     * With the agent switched off and no holder, the screen reports no key and a listing gets
     * SSH_AGENT_FAILURE (5). With a key, the enable-once dialog holds a listing until the person
     * agrees. A sign request that is not a login is then refused with nothing left pending. After
     * a minute of looper time the screen closes and the port stops accepting connections.
     */
    @Test
    fun whatIsNoLoginOrHasNoKeyIsRefusedAndAnAgentSwitchedOffServesOnce(): Unit = Stage().use { stage ->
        // No key: the screen says so and the request fails.
        val none = errand(stage, "example.org")
        assertTrue(dialogSays(stage.app.getString(R.string.sshagent_no_key)))
        // A bare identities request (11) gets a reply of the single byte 5.
        Client().use { assertEquals(listOf(5.toByte()), it.ask(byteArrayOf(11)).toList()) }
        press(stage, stage.app.getString(android.R.string.ok))
        gone(none, stage)
        // Off, with a key: held until the person agrees, and gone with the screen.
        stage.holder()
        val once = errand(stage, "example.org")
        assertTrue(dialogSays(stage.app.getString(R.string.sshagent_enable_once)))
        Client().use { client ->
            val listed = CompletableFuture.supplyAsync { client.identities() }
            // 300 ms is only a margin to show that the listing is held, not answered, while the
            // dialog stays open.
            Thread.sleep(300)
            assertFalse(listed.isDone)
            press(stage, stage.app.getString(R.string.sshagent_enable_once_yes))
            // After agreeing, the held listing completes with exactly one key.
            val blob = listed.get(10, TimeUnit.SECONDS).single().first
            // A request that is no login is refused without asking anyone.
            assertEquals(listOf(5.toByte()), client.sign(blob, ByteArray(48) { 7 }).toList())
            assertNull(SshAgentServer.pending)
        }
        // No login comes within the minute: the screen closes, and the temporary agent with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        gone(once, stage)
        // The socket is closed on the agent's own thread: give it a moment on a busy machine.
        val closed = (1..50).any { runCatching { Socket("127.0.0.1", SshAgentServer.PORT).close() }.exceptionOrNull() is ConnectException || run { Thread.sleep(100); false } }
        assertTrue(closed)
    }

    /**
     * Learn more on ConfActivity opens SshActivity, which shows the key as an "ssh-ed25519 base64
     * comment" line and copies it. Without Termux, the install button opens the store. If no store
     * resolves, it opens the F-Droid web page instead. Once Termux is added and announced, the
     * page shows its version, and install writes the bundled package to the cache, copies an apt
     * command and shares the file with Termux.
     */
    @Test
    fun theSshPageShowsAndCopiesTheKeyAndInstallsTheBridgeIntoTermux(): Unit = Stage().use { stage ->
        val holder = stage.holder()
        val conf = stage.open(ConfActivity::class.java)
        stage.tap(conf, stage.app.getString(R.string.conf_learn_more))
        val page = stage.next(conf) as SshActivity
        val line = "ssh-ed25519 " + Base64.getEncoder().encodeToString(wire(point(holder)))
        assertTrue(stage.texts(page).any { it.startsWith("$line ${Stage.EID}") })
        val clipboard = stage.app.getSystemService(ClipboardManager::class.java)
        stage.tap(page, stage.app.getString(R.string.sshagent_copy))
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith(line))
        // No Termux: the store is opened.
        assertTrue(stage.texts(page).contains(stage.app.getString(R.string.conf_ssh_termux_absent)))
        stage.tap(page, stage.app.getString(R.string.conf_ssh_install_termux))
        assertEquals("market://details?id=com.termux", shadowOf(page).nextStartedActivity.dataString)
        // No store either: its F-Droid page, in the browser.
        val web = "https://f-droid.org/packages/com.termux/"
        val pm = shadowOf(stage.app.packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // the market intent fails as on a device without a store. The check is switched off again
        // right after the tap.
        shadowOf(stage.app).checkActivities(true)
        stage.tap(page, stage.app.getString(R.string.conf_ssh_install_termux))
        shadowOf(stage.app).checkActivities(false)
        // The tap may start more than one activity, so only the last one started is checked.
        assertEquals(web, generateSequence { shadowOf(page).nextStartedActivity }.last().dataString)
        // Termux comes: the page redraws, and "install" hands it the package.
        pm.installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
        val launcher = ComponentName("com.termux", "com.termux.app.TermuxActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        stage.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.termux")))
        stage.idle()
        assertTrue(stage.texts(page).contains(stage.app.getString(R.string.conf_ssh_termux_here, "0.118.1")))
        stage.tap(page, stage.app.getString(R.string.conf_ssh_install))
        // The asset must begin as an ar archive whose first member is debian-binary, and the
        // cached copy must match it byte for byte.
        val deb = stage.app.assets.open("sshwfoodjis_1.2.0_all.deb").readBytes()
        assertEquals("!<arch>\ndebian-binary", String(deb, 0, 21))
        assertArrayEquals(deb, File(stage.app.cacheDir, "termux/sshwfoodjis_1.2.0_all.deb").readBytes())
        assertEquals("apt update && apt install ~/downloads/sshwfoodjis_1.2.0_all.deb", clipboard.primaryClip!!.getItemAt(0).text)
        val share = shadowOf(page).nextStartedActivity
        assertEquals(ComponentName("com.termux", "com.termux.app.TermuxFileReceiverActivity"), share.component)
        assertEquals("application/vnd.debian.binary-package", share.type)
        // The shared stream must be readable through the content resolver and yield the same bytes
        // as the asset.
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(deb, stage.app.contentResolver.openInputStream(uri)!!.readBytes())
    }

    /** What the stand-in sshwfoodjis starts for a connection: the errand screen with the host and the time. */
    private fun errand(stage: Stage, host: String): ActivityController<SshAgentActivity> = Robolectric.buildActivity(
        SshAgentActivity::class.java,
        Intent(stage.app, SshAgentActivity::class.java)
            .putExtra(SshAgentActivity.EXTRA_HOST, host).putExtra(SshAgentActivity.EXTRA_SINCE, System.currentTimeMillis()),
    ).setup().also { stage.idle() }

    /** A finished screen goes, as Android ends it. */
    private fun gone(screen: ActivityController<SshAgentActivity>, stage: Stage) {
        stage.idle()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    /** Taps the button of the dialog on top. */
    private fun press(stage: Stage, word: String) {
        // Matching is exact, unlike the contains of Stage.tap. single fails if no shown TextView,
        // or more than one, carries the word.
        Stage.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
            .single { it is TextView && it.isShown && it.text.toString() == word }.performClick()
        stage.idle()
    }

    /**
     * True if any TextView in the top dialog contains the text.
     */
    private fun dialogSays(text: String) = Stage.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        .any { (it as? TextView)?.text?.contains(text) == true }

    /** The card's authentication key, from the key material the card holds. */
    private fun point(holder: Stage.Person) =
        Ed25519PrivateKeyParameters(holder.secret.slots(null).single { it.index == 2 }.secret, 0).generatePublicKey().encoded

    /**
     * Two uppercase hex digits per byte with no separators, the form the first test expects at the
     * end of the key's comment.
     */
    private fun fingerprint(holder: Stage.Person) =
        holder.secret.slots(null).single { it.index == 2 }.fingerprint.joinToString("") { "%02X".format(it) }

    /**
     * SSH public key blob: the name "ssh-ed25519" and then the 32-byte point, each with its length
     * in front.
     */
    private fun wire(point: ByteArray) = strings("ssh-ed25519".toByteArray(), point)

    /** SSH user-auth data as a client signs it (RFC 4252 section 7). */
    private fun login(blob: ByteArray, user: String) = ByteArrayOutputStream().apply {
        // A 32-byte session identifier holding 0 to 31, then byte 50 (SSH_MSG_USERAUTH_REQUEST),
        // the user, service and method, the flag 1 and the algorithm with the key blob.
        write(strings(ByteArray(32) { it.toByte() })); write(50)
        write(strings(user.toByteArray(), "ssh-connection".toByteArray(), "publickey".toByteArray()))
        write(1); write(strings("ssh-ed25519".toByteArray(), blob))
    }.toByteArray()

    /**
     * Reads SSH wire values in order from one buffer: string takes a big-endian four-byte length
     * and then that many bytes, and number takes a four-byte int. Calls must follow the layout,
     * because reading past the end throws EOFException.
     */
    private class Read(bytes: ByteArray) {
        private val input = DataInputStream(bytes.inputStream())
        fun string() = ByteArray(input.readInt()).also(input::readFully)
        fun number() = input.readInt()
    }

    /** An SSH client's end of the agent protocol (draft-miller-ssh-agent), on the app's port. */
    private class Client : AutoCloseable {
        /**
         * A 90-second read timeout makes a hung agent fail the test instead of blocking it.
         */
        private val socket = Socket("127.0.0.1", SshAgentServer.PORT).apply { soTimeout = 90_000 }

        /**
         * Frames each message with its four-byte length and reads back one framed reply. Each call
         * blocks until its answer arrives, so requests on one Client never overlap.
         */
        fun ask(message: ByteArray): ByteArray {
            DataOutputStream(socket.getOutputStream()).apply { writeInt(message.size); write(message); flush() }
            val input = DataInputStream(socket.getInputStream())
            return ByteArray(input.readInt()).also(input::readFully)
        }

        /** SSH_AGENTC_REQUEST_IDENTITIES: each key blob with its comment. */
        fun identities(): List<Pair<ByteArray, String>> {
            // The reply must be 12, SSH_AGENT_IDENTITIES_ANSWER: a key count, then each key's blob
            // and comment as strings.
            val answer = ask(byteArrayOf(11))
            assertEquals(12, answer[0].toInt())
            val read = Read(answer.copyOfRange(1, answer.size))
            return List(read.number()) { read.string() to String(read.string()) }
        }

        /** SSH_AGENTC_SIGN_REQUEST, flags 0. */
        fun sign(blob: ByteArray, data: ByteArray) = ask(byteArrayOf(13) + strings(blob, data) + ByteArray(4))

        override fun close() = socket.close()
    }
}

/** SSH strings: each with its length in front. */
private fun strings(vararg parts: ByteArray) = ByteArrayOutputStream().apply {
    // For example, one part "ab" gives 00 00 00 02 61 62.
    DataOutputStream(this).apply { parts.forEach { writeInt(it.size); write(it) } }
}.toByteArray()
