package org.velneto.foodjis

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Process
import java.io.File
import java.util.Arrays
import kotlin.random.Random
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Parcimony

/**
 * Background refresh of the stored certs, fetched in batches whose pacing
 * comes from Parcimony.
 */
class RefreshJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Any failure falls back to a calm delay, so the job keeps rescheduling itself
            val relay = runCatching { step(applicationContext) }
                .getOrElse { Parcimony.calm() }
            jobFinished(params, false)
            relay?.let { schedule(applicationContext, it) }
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        private const val JOB = 31255
        private const val FIRST_MIN_MS = 5 * 60_000L
        private const val FIRST_MAX_MS = 60 * 60_000L

        private fun queueFile(context: Context) = File(context.noBackupFilesDir, "refresh-queue")
        private fun logFile(context: Context) = File(context.noBackupFilesDir, "refresh.log")

        // Arms the job at a random first delay if none is pending
        fun ensure(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Persistence off: cancel the job and drop the queue
            if (!Settings(context).persistent) {
                runCatching { scheduler.cancel(JOB) }
                queueFile(context).delete()
                return
            }
            // getPendingJob may throw; a failure counts as nothing pending
            val already = runCatching { scheduler.getPendingJob(JOB) }.getOrNull()
            if (already == null) {
                schedule(context, Random.nextLong(FIRST_MIN_MS, FIRST_MAX_MS))
            }
        }

        // Arms the next run; a scheduling failure is reported to the journal
        private fun schedule(context: Context, delay: Long) {
            runCatching {
                context.getSystemService(JobScheduler::class.java).schedule(
                    JobInfo.Builder(JOB, ComponentName(context, RefreshJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(delay)
                        .setPersisted(true) // survie au reboot
                        .build()
                )
            }.onFailure {
                Journal.failed(
                    R.string.journal_refresh_unscheduled,
                    it.message ?: it.javaClass.simpleName,
                )
            }
        }

        // One relay: fetches one batch of certs and returns the delay before
        // the next run, or null when persistence is off
        private fun step(context: Context): Long? {
            val settings = Settings(context)
            if (!settings.persistent) return null
            val store = CertStore(File(context.filesDir, "certs"))
            val now = System.currentTimeMillis()
            // An empty or unreadable queue is rebuilt from Parcimony
            val queue = readQueue(context)
                .ifEmpty { Parcimony.burst(store.touched(), now) }
                .toMutableList()
            if (queue.isEmpty()) return Parcimony.calm()
            // Only fingerprints still in the store are fetched
            val batch = queue.removeAt(0).filter { store.get(it) != null }
            writeQueue(context, queue)
            val next = if (queue.isNotEmpty()) Parcimony.gap() else Parcimony.calm()
            // Snapshot of the current encodings, compared after the fetch
            val held = batch.associateWith { store.get(it)?.encoded }
            fun log(found: Int, changed: Int) {
                Journal.said(
                    R.string.journal_refresh_batch, batch.size, found, changed,
                    next / 60_000,
                )
                log(context, now, batch.size, found, changed, next / 60_000)
            }
            val result = runCatching {
                CertGet(store, settings.keyserver()).fetchMany(batch)
            }
            if (result.isFailure) {
                Journal.warned(R.string.journal_refresh_failed, batch.size, next / 60_000)
                log(context, now, batch.size, -1, 0, next / 60_000)
                return next
            }
            // Only a successful fetch marks the batch as touched
            store.touch(batch)
            val found = result.getOrDefault(emptyList()).map { it.uppercase() }.toSet()
            // Certs whose encoding changed are counted and reported to the journal
            val changed = batch.count { fingerprint ->
                val current = store.get(fingerprint) ?: return@count false
                val previous = held[fingerprint] ?: return@count false
                (!Arrays.equals(previous, current.encoded)).also {
                    if (it) Journal.done(
                        R.string.journal_cert_changed, CertDisplay.name(Cert.of(current)),
                    )
                }
            }
            // Fingerprints of the batch that the keyserver answered
            val answered = batch.count { it.uppercase() in found }
            log(answered, changed)
            if (changed > 0) runCatching { settings.wot(store) }
            return next
        }

        // Queue file: one batch per line, fingerprints separated by spaces
        private fun readQueue(context: Context): MutableList<List<String>> = runCatching {
            queueFile(context).readLines().filter { it.isNotBlank() }
                .map { it.split(' ') }.toMutableList()
        }.getOrElse { arrayListOf() }

        private fun writeQueue(context: Context, queue: List<List<String>>) {
            runCatching {
                queueFile(context).writeText(queue.joinToString("") { it.joinToString(" ") + "\n" })
            }
        }

        // Number of lines kept in the run log
        private const val LOG_MAX = 200

        private fun log(context: Context, at: Long, asked: Int, found: Int, changed: Int, minutes: Long) {
            runCatching {
                val file = logFile(context)
                val lines = (if (file.isFile) file.readLines() else emptyList())
                    .plus("$at $asked $found $changed $minutes")
                    .takeLast(LOG_MAX)
                file.writeText(lines.joinToString("") { "$it\n" })
            }
        }

        /** Replays the run log into the [Journal]; malformed lines are skipped. */
        fun restoreJournal(context: Context) {
            runCatching {
                val file = logFile(context)
                if (!file.isFile) return
                for (line in file.readLines()) {
                    val f = line.split(' ').mapNotNull { it.toLongOrNull() }
                    if (f.size != 5) continue
                    val (at, asked, found, changed, minutes) = f
                    if (found < 0) Journal.restore(
                        at, Journal.Tone.WARNED, R.string.journal_refresh_failed, asked.toInt(), minutes,
                    )
                    else Journal.restore(
                        at, Journal.Tone.SAID, R.string.journal_refresh_batch,
                        asked.toInt(), found.toInt(), changed.toInt(), minutes,
                    )
                }
            }
        }
    }
}
