package org.velneto.foodjis

import android.app.Application
import java.io.File
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Words
import org.velneto.foodjis.pgpid.Wot

/**
 * The process: what is set up once, before any screen or service runs.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The modules without a Context of their own take their texts from here.
        Words.text = { id, args -> getString(id, *args) }
        Words.plural = { id, count, args -> resources.getQuantityString(id, count, *args) }
        registerActivityLifecycleCallbacks(History)

        // Keys without an expiration date lapse after the saved period, from the start on.
        Cert.defaultLent = Settings(this).autoExpire
        Wot.saved = File(noBackupFilesDir, "wot")
        Wot.watcher = object : Wot.Watcher {
            override fun started(certificates: Int) = Journal.said(R.string.journal_wot_start, certificates)
            override fun finished(certificates: Int, certified: Int, millis: Long) =
                Journal.done(R.string.journal_wot_done, certified, certificates, millis)
            override fun restored(certificates: Int, certified: Int, ageMillis: Long) =
                Journal.said(R.string.journal_wot_restored, certified, certificates, ageMillis / 60_000)
        }

        // A PIN remembered or forgotten shows or drops the notification; a new anchor changes the keys SSH is lent.
        PinCache.onChange = { PinKeeper.sync(this) }
        Settings.onAnchor = { SshAgentServer.ensure(this) }

        RefreshJob.restoreJournal(this)
        RefreshJob.ensure(this)
        SshKeys.migrate(this)
        SshAgentServer.ensure(this)
    }
}
