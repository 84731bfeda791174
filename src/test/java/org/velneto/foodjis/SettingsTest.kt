/*
 * Robolectric tests that drive the Settings screen and the screens reached from it, such as
 * credits, journal, About, News and the SSH agent, through a shared Stage. Stage opens activities,
 * taps views by their text, presents soft cards and holds the app, settings, store and keyserver.
 * Each test gets a fresh Stage, which is closed afterwards once the static PinCache has been
 * cleared. Private helpers find views by their labels, press dialog buttons and fire swipes. One
 * helper waits on background work by pumping the main looper, and others build signed or certified
 * OpenPGP data with PGPainless to feed the import paths.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings.ACTION_APP_LOCALE_SETTINGS
import android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.text.DateFormat
import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.DocumentSignatureType
import org.pgpainless.encryption_signing.ProducerOptions
import org.pgpainless.encryption_signing.SigningOptions
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.Ownertrust
import org.velneto.foodjis.pgpid.Parcimony
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.SoftCard

/** Settings, credits, journal, About and News, the ways between screens, and the background work. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class SettingsTest {
    /**
     * Built anew before each test, so no screen, setting or stored certificate carries over from
     * one test to the next.
     */
    private lateinit var stage: Stage

    @Before fun start() { stage = Stage() }

    /**
     * PinCache is reached statically, so it outlives the Stage; clearing it first keeps a PIN held
     * in one test from showing up in the next test's state.
     */
    @After fun stop() { PinCache.forget(); stage.close() }

    @Test
    fun keyserversAreTypedOnePerLine() {
        val conf = settingsFromHome()
        // The blank line gets no toast and no entry; only the unreadable line is reported, and the
        // two good servers keep their order.
        type(conf, "hkps://keys.one.example\n\nnot a server at all\nhkp://keys.two.example\n")
        // The unreadable line is named and left out.
        assertEquals(stage.app.getString(R.string.conf_keyservers_unreadable, "not a server at all"), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("hkps://keys.one.example", "hkp://keys.two.example"), stage.settings.keyservers)
        // The Settings page shows the kept servers one per line, so the screen reflects the saved
        // list and not the typed text.
        assertTrue(stage.texts(conf).contains("hkps://keys.one.example\nhkp://keys.two.example"))
        // Six servers are typed; the toast cites the limit of 5, and only the first five are kept.
        type(conf, (1..6).joinToString("\n") { "hkps://k$it.example" })
        assertEquals(stage.app.getString(R.string.conf_keyservers_too_many, 5), ShadowToast.getTextOfLatestToast())
        assertEquals((1..5).map { "hkps://k$it.example" }, stage.settings.keyservers)
        stage.tap(conf, word(R.string.conf_edit))
        // The neutral button of the editor restores Keyserver.DEFAULT_SERVERS and ignores whatever
        // was typed before.
        press(dialog(), BUTTON_NEUTRAL)
        assertEquals(Keyserver.DEFAULT_SERVERS, stage.settings.keyservers)
    }

    @Test
    fun settingsKeepTheChoicesMade() {
        val conf = settingsFromHome()
        radio(conf, R.string.conf_keyservers_every).performClick()
        assertTrue(stage.settings.askEvery)
        radio(conf, R.string.conf_keyservers_first).performClick()
        assertFalse(stage.settings.askEvery)
        // choose picks a dialog item by index, so the dialog's list must follow PinCache.Hold's
        // declaration order; the same holds for Keep and AutoExpire below.
        choose(conf, word(R.string.conf_pin) + " —", PinCache.Hold.HOUR.ordinal)
        assertEquals(PinCache.Hold.HOUR, stage.settings.pinHold)
        // A PIN held on another screen: back in Settings, it can be forgotten at once.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(conf)
        PinCache.remember("D2760001240103040000AAAA0000", SoftCard.DEFAULT_PIN, stage.settings.pinHold)
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(conf)
        stage.tap(conf, word(R.string.conf_pin_forget))
        // Both must fail: the cache is empty, and the forget row has left the page.
        assertFalse(PinCache.holdsAnything() || stage.texts(conf).contains(word(R.string.conf_pin_forget)))
        choose(conf, word(R.string.conf_keep_usable), Keep.YEAR.ordinal)
        choose(conf, word(R.string.conf_keep_unusable), Keep.DAY.ordinal)
        assertEquals(Keep.YEAR to Keep.DAY, stage.settings.keepUsable to stage.settings.keepUnusable)
        choose(conf, word(R.string.conf_autoexpire) + " —", AutoExpire.FIVE.ordinal)
        assertEquals(AutoExpire.FIVE, stage.settings.autoExpire)
        // The language and the links that open here: the system's pages for this app.
        stage.tap(conf, word(R.string.conf_language_change))
        // The locale page is opened for this package through a package: URI in the intent's data.
        assertEquals(ACTION_APP_LOCALE_SETTINGS to "package:org.velneto.foodjis", shadowOf(conf).nextStartedActivity.let { it.action to it.dataString })
        stage.tap(conf, word(R.string.conf_tap_choose))
        assertEquals(ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, shadowOf(conf).nextStartedActivity.action)
        // A link from elsewhere opens the page at its section.
        val at = stage.open(Intent(stage.app, ConfActivity::class.java).putExtra(ConfActivity.EXTRA_SECTION, R.string.conf_autoexpire))
        assertTrue(scroller(at).scrollY > 0)
    }

    @Test
    fun knownCardsAndTheSshAgent() {
        // Two people, each with a card; the first one presented becomes the anchor.
        val (mine, other) = listOf("mine@example.org", "other@example.org").map { stage.person(it) }
        var conf = settingsFromHome()
        // Without a card of one's own, the agent cannot be switched on.
        assertFalse(switch(conf, R.string.conf_ssh_switch).isEnabled)
        for (card in listOf(mine, other)) {
            val home = stage.open(HomeActivity::class.java)
            stage.present(card.card, home)
            assertEquals(TokenActivity::class.java, stage.next(home)!!.javaClass)
        }
        // The anchor is set by the first card presented and is not replaced by the second.
        assertEquals(mine.fingerprint, stage.settings.anchor)
        // Settings is opened again so that it lists both cards, which are now known.
        conf = stage.open(ConfActivity::class.java)
        val marks = Stage.views(conf.window.decorView).filterIsInstance<RadioButton>().filter { it.text == word(R.string.conf_token_mine) }
        assertEquals(2, marks.size)
        // Exactly one of the two "mine" marks is unchecked; clicking it moves the anchor to the
        // other card.
        marks.single { !it.isChecked }.performClick(); stage.idle()
        assertEquals(other.fingerprint, stage.settings.anchor)
        // The agent listens while switched on.
        switch(conf, R.string.conf_ssh_switch).performClick(); stage.idle()
        assertTrue(stage.settings.sshAgent)
        // The connection succeeds only while the agent is on; an exception here fails the test.
        Socket("127.0.0.1", SshAgentServer.PORT).close()
        switch(conf, R.string.conf_ssh_switch).performClick(); stage.idle()
        // After switching off, the setting is false and a connection to the port is refused, which
        // runCatching turns into a failure.
        assertFalse(stage.settings.sshAgent || runCatching { Socket("127.0.0.1", SshAgentServer.PORT).close() }.isSuccess)
        stage.tap(conf, word(R.string.conf_learn_more))
        assertEquals(SshActivity::class.java, stage.next(conf)!!.javaClass)
        // Forgetting both cards drops the anchor too.
        Stage.views(conf.window.decorView).filter { it is Button && it.text == word(R.string.conf_token_forget) }
            .also { assertEquals(2, it.size) }.forEach { it.performClick(); stage.idle() }
        assertNull(stage.settings.anchor)
        assertTrue(stage.texts(conf).contains(word(R.string.conf_tokens_none)))
    }

    @Test
    fun creditsAreExportedSignedImportedAndUndone() {
        // The holder's card signs the export, and its fingerprint names the file written under the
        // cache.
        val holder = stage.holder()
        val (a, b) = listOf("a@example.org", "b@example.org").map { stage.person(it) }
        listOf(a, b).forEach { stage.store.importCert(it.certificate.encoded) }
        stage.settings.setCredit(a.fingerprint, Credit.FULL)
        stage.settings.setCredit(b.fingerprint, Credit.MARGINAL)
        val conf = settingsFromHome()
        stage.tap(conf, word(R.string.conf_credits_export))
        val export = stage.next(conf)!!
        // The export screen's summary is formatted with 2, 1, 1 and 0 for the two credits set just
        // above.
        assertTrue(stage.texts(export).contains(stage.app.getString(R.string.credits_export_what, 2, 1, 1, 0)))
        stage.tap(export, word(R.string.credits_export_sign))
        // The PIN dialog has exactly one EditText; the default PIN of the soft card is typed into
        // it before the card is presented.
        dialog().let { Stage.views(it.window!!.decorView).filterIsInstance<EditText>().single().setText(SoftCard.DEFAULT_PIN); press(it, BUTTON_POSITIVE) }
        stage.present(holder.card, export)
        // The started activity carries the send intent in EXTRA_INTENT, so the file goes out
        // through a chooser and not as a direct send.
        val send = shadowOf(export).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pgp-encrypted", send.action to send.type)
        val file = File(stage.app.cacheDir, "cards/ownertrust-${holder.fingerprint}.gpg")
        // Later A is lowered to Never, and B forgotten, its credit and its certificate.
        stage.settings.setCredit(a.fingerprint, Credit.NEVER)
        stage.settings.setCredit(b.fingerprint, Credit.NONE)
        stage.store.delete(b.fingerprint)
        // Settings is paused before the import, so that when it resumes it can show the Undo row
        // for the import just applied.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(conf)
        val import = importFrom(conf, file)
        until { title() == word(R.string.credits_rule_title) }
        // The second item of the rule dialog is chosen; the plan that follows counts one change
        // each in its first two figures.
        shadowOf(dialog()).clickOnItem(1); stage.idle()
        assertTrue(stage.texts(import).contains(stage.app.getString(R.string.credits_plan, 1, 1, 0, 0)))
        stage.tap(import, word(R.string.credits_apply))
        // The import restores A to FULL and B to MARGINAL, even though B had been forgotten.
        assertEquals(Credit.FULL to Credit.MARGINAL, stage.settings.creditOf(a.fingerprint) to stage.settings.creditOf(b.fingerprint))
        // B's certificate was deleted above, so finding it again shows that the import brought it
        // back.
        assertNotNull(stage.store.get(b.fingerprint))
        // Back in Settings, the import can be undone.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(conf)
        stage.tap(conf, "Undo")
        press(dialog(), BUTTON_POSITIVE)
        // The toast reports 2 undone, one for each contact, and both credits go back to what they
        // were just before the import.
        assertEquals(stage.app.getString(R.string.credits_undone, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(Credit.NEVER to Credit.NONE, stage.settings.creditOf(a.fingerprint) to stage.settings.creditOf(b.fingerprint))
    }

    @Test
    fun onlySignedListsFromFullyCreditedContactsAreTaken() {
        val holder = stage.holder()
        val (c, d) = listOf("c@example.org", "d@example.org").map { stage.person(it) }
        stage.store.importCert(c.certificate.encoded)
        // The list is exported unsigned, so the plain-text file below must be refused with the
        // not-signed message.
        val list = Ownertrust.export(mapOf(d.fingerprint to Credit.MARGINAL), null)
        val unsigned = importFrom(settingsFromHome(), File(stage.app.cacheDir, "plain.txt").apply { writeText(list) })
        until { stage.texts(unsigned).contains(word(R.string.credits_not_signed)) }
        // C's list, shared to the app from another: C must be certified, then have full credit.
        val signed = File(stage.app.cacheDir, "from-c.gpg").apply { writeBytes(signedBy(c, list)) }
        // The message names the signer as "c". At this point C is stored but not certified by the
        // holder, so the list is refused.
        sharedIn(signed).let { until { stage.texts(it).contains(stage.app.getString(R.string.credits_signer_uncertified, "c")) } }
        // Every user ID of C is certified by the holder; the next refusal is about credit and no
        // longer about certification.
        stage.store.importCert(certified(holder, c))
        sharedIn(signed).let { until { stage.texts(it).contains(stage.app.getString(R.string.credits_signer_not_full, "c")) } }
        stage.settings.setCredit(c.fingerprint, Credit.FULL)
        // Once C is certified and fully credited, the same file reaches the rule dialog.
        sharedIn(signed)
        until { title() == word(R.string.credits_rule_title) }
        // D, unknown here, came from the keyserver.
        assertNotNull(stage.store.get(d.fingerprint))
        // A parked file gone before the screen opens: the read error, as after a failed pick.
        val gone = File(stage.app.cacheDir, "gone.gpg").path
        // The path is never written, so the screen must show the same read error that a failed
        // pick gives.
        val credits = stage.open(Intent(stage.app, CreditsActivity::class.java).putExtra(CreditsActivity.EXTRA_FILE, gone))
        assertTrue(stage.texts(credits).contains(stage.app.getString(R.string.pgp_failed, gone)))
    }

    @Test
    fun theJournalShowsLinesAsTheyComeAndIsCopiedAndCleared() {
        val someone = stage.person("someone@example.org")
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, word(R.string.journal_title))
        val journal = stage.next(home)!!
        // The scheme is stripped, so the count matches journal lines that name the host.
        val host = stage.keyserver.url.substringAfter("://")
        val before = stage.texts(journal).count { it.contains(host) }
        // Two searches, one found and one not, while the journal is open.
        Thread { listOf("0x" + someone.fingerprint, "nobody@example.org").forEach { stage.settings.keyserver().fetch(it) } }.apply { start(); join() }
        stage.idle()
        // The two searches add three lines that name the host.
        assertEquals(before + 3, stage.texts(journal).count { it.contains(host) })
        stage.tap(journal, word(R.string.journal_copy))
        val copied = stage.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds the copied text, which includes an "[asked]" marker and the host.
        assertTrue(copied, copied.contains("[asked]") && copied.contains(host))
        stage.tap(journal, word(R.string.journal_clear))
        assertTrue(Journal.lines().isEmpty() && stage.texts(journal).contains(word(R.string.journal_empty)))
    }

    @Test
    fun aboutAndNewsHangUnderSettings() {
        val conf = settingsFromHome()
        // The Settings row shows the version string, and tapping it opens About.
        stage.tap(conf, stage.app.getString(R.string.about_version, "1.3.1"))
        val about = stage.next(conf)!!
        val shown = stage.texts(about)
        assertTrue(shown.containsAll(listOf(word(R.string.app_name) + " 1.3.1", stage.app.getString(R.string.about_built, "2026-10-01"))))
        assertEquals(2, shown.count { it.startsWith("Copyright 2026 ") })
        // Four shown lines contain a spaced dash; the count is exact, so adding or removing such
        // an entry breaks it.
        assertEquals(4, shown.count { " — " in it })
        stage.tap(about, word(R.string.about_licence_gnu))
        assertEquals("www.gnu.org", shadowOf(about).nextStartedActivity.data!!.host)
        stage.tap(about, word(R.string.about_licence_apache))
        assertEquals("www.apache.org", shadowOf(about).nextStartedActivity.data!!.host)
        stage.tap(about, word(R.string.about_news))
        val news = stage.next(about)!!
        assertEquals(ChangelogActivity::class.java, news.javaClass)
        assertTrue(stage.texts(news).any { it.startsWith("1.3.1") })
        // The bottom of the column: no door under it.
        assertTrue(stage.texts(news).none { it.startsWith("⌄") })
    }

    @Test
    fun swipesWalkTheRowAndTheColumnAndOldScreensClose() {
        val home = stage.open(HomeActivity::class.java)
        // A negative dx swipes leftward, which moves one step right along the row: from Home to
        // the card screen, then to contacts.
        swipe(home, -200f, 0f)
        val card = stage.next(home)!!
        swipe(card, -200f, 0f)
        val contacts = stage.next(card)!!
        assertEquals(listOf(TokenActivity::class.java, CertsActivity::class.java), listOf(card.javaClass, contacts.javaClass))
        swipe(contacts, 200f, 0f)
        // Swiping back starts the card screen again by class name, instead of only finishing
        // contacts.
        assertEquals(TokenActivity::class.java.name, shadowOf(contacts).nextStartedActivity.component!!.className)
        // Down the column: a push up at the bottom of Settings goes to About, a pull down at its top leaves.
        val conf = stage.open(ConfActivity::class.java)
        // Scrolled to the bottom, an upward push (negative dy) opens About; at the top, a downward
        // pull finishes Settings.
        scroller(conf).let { it.scrollTo(0, it.getChildAt(0).height) }
        swipe(conf, 0f, -200f)
        val about = stage.next(conf)!!
        assertEquals(AboutActivity::class.java, about.javaClass)
        scroller(conf).scrollTo(0, 0)
        swipe(conf, 0f, 200f)
        assertTrue(conf.isFinishing)
        // Past twenty screens, the oldest close; Home stays.
        val screens = listOf(card, contacts, about) + (1..History.MAX).map { stage.open(JournalActivity::class.java) }
        assertEquals(listOf(card, contacts, about), screens.filter { it.isFinishing })
        assertFalse(home.isFinishing)
    }

    @Test
    fun theRefreshJobRunsWhilePersistenceIsOn() {
        val (a, b) = listOf("a@example.org", "b@example.org").map { stage.person(it) }
        // The store holds an older copy of A, without its last user ID.
        val key = a.certificate.publicKey
        // The stored copy of A has the certification of its last user ID removed, so a refresh
        // that fetches the full certificate must bring that ID back.
        stage.store.importCert(PGPPublicKeyRing.insertPublicKey(a.certificate,
            PGPPublicKey.removeCertification(key, key.userIDs.asSequence().last())).encoded)
        stage.store.importCert(b.certificate.encoded)
        val scheduler = stage.app.getSystemService(JobScheduler::class.java)
        // The job is already pending before the test runs it, persisted and needing any network.
        val armed = scheduler.getPendingJob(JOB)!!
        assertTrue(armed.isPersisted && armed.networkType == JobInfo.NETWORK_TYPE_ANY)
        val job = Robolectric.buildService(RefreshJob::class.java).create().get()
        // true from onStartJob means the work goes on after the call returns, which is why the
        // finish is awaited below.
        assertTrue(job.onStartJob(jobParameters()))
        // Done, and next time after a calm pause.
        until { shadowOf(job).isJobFinished && (scheduler.getPendingJob(JOB)?.minLatencyMillis ?: 0) >= Parcimony.CALM_MIN_MS }
        assertEquals(key.userIDs.asSequence().toList(), stage.store.get(a.fingerprint)!!.publicKey.userIDs.asSequence().toList())
        // Two asked, two answered, one changed.
        assertEquals(listOf(2, 2, 1), Journal.lines().last { it.message == R.string.journal_refresh_batch }.args.take(3))
        // The run log brings it back into the journal at the next start.
        Journal.clear()
        // With the journal cleared, the same batch line can only come back from what the job
        // logged.
        RefreshJob.restoreJournal(stage.app)
        assertEquals(listOf(2, 2, 1), Journal.lines().last { it.message == R.string.journal_refresh_batch }.args.take(3))
        val conf = settingsFromHome()
        switch(conf, R.string.conf_persist_switch).performClick(); stage.idle()
        // Turning persistence off cancels the pending job, and turning it on again re-arms it.
        assertNull(scheduler.getPendingJob(JOB))
        switch(conf, R.string.conf_persist_switch).performClick(); stage.idle()
        assertNotNull(scheduler.getPendingJob(JOB))
    }

    @Test
    fun aHeldPinShowsItsDeadlineUntilForgotten() {
        // Remembering a PIN while persistence is on starts PinKeeper as the next started service.
        PinCache.remember("D2760001240103040000BBBB0000", SoftCard.DEFAULT_PIN, stage.settings.pinHold)
        val started = shadowOf(stage.app).nextStartedService
        assertEquals(PinKeeper::class.java.name, started.component!!.className)
        // The service is built with the intent that started it, so it runs the same command the
        // app would.
        val keeper = Robolectric.buildService(PinKeeper::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(keeper).lastForegroundNotification!!
        // The notification text shows the cache deadline formatted as a short time in the default
        // locale.
        val until = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(PinCache.deadline()!!))
        assertEquals(stage.app.getString(R.string.pin_keeper_until, until), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val forget = note.actions.single()
        assertEquals(word(R.string.pin_keeper_forget), forget.title.toString())
        // The only action's PendingIntent is replayed by feeding its saved intent straight to
        // onStartCommand. This clears the cache and stops the service.
        keeper.onStartCommand(shadowOf(forget.actionIntent).savedIntent, 0, 2)
        assertFalse(PinCache.holdsAnything())
        assertTrue(shadowOf(keeper).isStoppedBySelf)
        // Without persistence, a held PIN starts no keeper.
        stage.settings.persistent = false
        PinCache.remember("D2760001240103040000BBBB0000", SoftCard.DEFAULT_PIN, stage.settings.pinHold)
        // With persistence off, the same call starts no service at all.
        assertNull(shadowOf(stage.app).nextStartedService)
    }

    private fun word(id: Int) = stage.app.getString(id)

    /**
     * Every test that enters Settings goes through Home's Settings row, so it also checks that
     * this row leads there.
     */
    private fun settingsFromHome(): Activity {
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, word(R.string.conf_title))
        return stage.next(home)!!.also { assertEquals(ConfActivity::class.java, it.javaClass) }
    }

    /**
     * This is the latest dialog shown by any screen; the cast fails if that dialog is not an
     * AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * This is null when no dialog or no title has been shown yet, which lets until() poll it
     * safely.
     */
    private fun title(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /**
     * The click's effects are posted to the looper, so idle runs them before the next assertion.
     */
    private fun press(dialog: AlertDialog, which: Int) { dialog.getButton(which).performClick(); stage.idle() }

    /** Types [lines] into the keyservers' editor. */
    private fun type(conf: Activity, lines: String) {
        stage.tap(conf, word(R.string.conf_edit))
        // The editor holds exactly one EditText; its old text is replaced in full.
        Stage.views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(lines)
        press(dialog(), BUTTON_POSITIVE)
    }

    private fun choose(conf: Activity, row: String, item: Int) {
        stage.tap(conf, row)
        shadowOf(dialog()).clickOnItem(item); stage.idle()
    }

    /**
     * single throws when no view, or more than one view, carries the label, so labels must be
     * unique on the screen.
     */
    private fun radio(activity: Activity, label: Int): RadioButton =
        Stage.views(activity.window.decorView).filterIsInstance<RadioButton>().single { it.text == word(label) }

    private fun switch(activity: Activity, label: Int): Switch =
        Stage.views(activity.window.decorView).filterIsInstance<Switch>().single { it.text == word(label) }

    /**
     * The first ScrollView found is taken to be the page's scroller.
     */
    private fun scroller(activity: Activity): ScrollView = Stage.views(activity.window.decorView).filterIsInstance<ScrollView>().first()

    /** Runs the main looper until [done], for the work screens hand to threads. */
    private fun until(done: () -> Boolean) {
        // It gives up after 30 seconds with an IllegalStateException instead of hanging the run.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "waited in vain" }
            // It sleeps 20 ms between idles so that worker threads can post their results.
            stage.idle(); Thread.sleep(20)
        }
    }

    /** Import in Settings, and [file] picked among the documents. */
    private fun importFrom(conf: Activity, file: File): Activity {
        stage.tap(conf, word(R.string.conf_credits_import))
        val import = stage.next(conf)!!
        // The import screen opens the document picker by itself; the test checks that this is an
        // ACTION_OPEN_DOCUMENT request.
        val pick = shadowOf(import).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The file's URI is returned as the picker's result, the same path a user's pick takes.
        shadowOf(import).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return import
    }

    /** [file] shared to the app by another one; the credits screen it opens. */
    private fun sharedIn(file: File): Activity {
        // A SEND intent of type application/pgp-encrypted with the file as EXTRA_STREAM, as
        // another app would share it.
        val import = stage.open(Intent(Intent.ACTION_SEND).setClass(stage.app, ImportActivity::class.java)
            .setType("application/pgp-encrypted").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        // The import screen reads the file off the main thread, so the test waits until it starts
        // the next screen.
        until { shadowOf(import).peekNextStartedActivity() != null }
        val credits = stage.next(import)!!
        return credits.also { assertEquals(CreditsActivity::class.java, it.javaClass) }
    }

    /** [text] signed by [who], as their own phone would. */
    private fun signedBy(who: Stage.Person, text: String): ByteArray = ByteArrayOutputStream().also { out ->
        PGPainless.encryptAndOrSign().onOutputStream(out).withOptions(ProducerOptions.sign(SigningOptions.get()
            .addInlineSignature(SecretKeyRingProtector.unprotectedKeys(), who.secret.ring, DocumentSignatureType.BINARY_DOCUMENT)))
            .use { it.write(text.toByteArray()) }
    }.toByteArray()

    /** [who]'s certificate with each user ID certified by [by]. */
    private fun certified(by: Stage.Person, who: Stage.Person): ByteArray =
        who.certificate.publicKey.userIDs.asSequence().fold(who.certificate) { ring, uid ->
            PGPainless.certify().userIdOnCertificate(uid, ring).withKey(by.secret.ring, SecretKeyRingProtector.unprotectedKeys())
                .build().certifiedCertificate
        }.encoded

    /**
     * Four touch events 50 ms apart move from (160, 240) by half and then all of (dx, dy). For dx
     * = -200 the x values are 160, 60, -40 and -40.
     */
    private fun swipe(activity: Activity, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEachIndexed { i, (action, part) ->
                MotionEvent.obtain(t, t + 50L * i, action, 160 + dx * part, 240 + dy * part, 0).also { activity.dispatchTouchEvent(it) }.recycle()
            }
        stage.idle()
    }

    /** What the system hands a job's run (its constructor is hidden). */
    private fun jobParameters(): JobParameters {
        // The constructor with the most parameters is chosen. Ints get JOB, booleans false, longs
        // 0, and every other type null.
        val make = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        return make.newInstance(*make.parameterTypes.map {
            when (it) { Int::class.javaPrimitiveType -> JOB; Boolean::class.javaPrimitiveType -> false; Long::class.javaPrimitiveType -> 0L; else -> null }
        }.toTypedArray()) as JobParameters
    }

    private companion object {
        /**
         * getPendingJob looks the job up by this id, so it has to be the id the app schedules the
         * refresh job under.
         */
        const val JOB = 31255
    }
}
