package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.widget.EditText
import org.openintents.openpgp.IOpenPgpService2
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder
import org.velneto.foodjis.openpgp.ApiWords
import org.velneto.foodjis.standin.CardReader
import org.velneto.foodjis.standin.SoftCard

/**
 * An example of another app using the OpenPGP API ("the calling app"), with the package [PACKAGE]:
 * it binds to the service with the action `org.openintents.openpgp.IOpenPgpService2`, writes its
 * input to a pipe, reads the service's output from another, and follows each pending intent the
 * service returns: it starts the screen named, where its user allows the app ([allows]) or types
 * the [pin] and presents the [card], then repeats the request. A screen it cannot go through
 * (a contact to find, a key to bring) is started and the service's answer given back.
 */
class ApiClient(private val stage: Stage, private val card: SoftCard? = null, private val allows: Boolean = true,
                private val pin: String = SoftCard.DEFAULT_PIN) {

    /** The service's last answer, what it wrote, and the screens the app was sent to on the way. */
    class Answer(val result: Intent, val output: ByteArray, val screens: List<Activity>) {
        val code get() = result.getIntExtra(ApiWords.RESULT_CODE, -1)
    }

    private val api: IOpenPgpService2 = bind()

    /** Sends [action] with [input]; [extras] adds to the request. */
    fun call(action: String, input: ByteArray = ByteArray(0), extras: Intent.() -> Unit = {}): Answer {
        var request = Intent(action).putExtra(ApiWords.EXTRA_API_VERSION, ApiWords.API_VERSION).apply(extras)
        val screens = mutableListOf<Activity>()
        while (true) {
            val (result, output) = execute(request, input)
            val pending = result.getParcelableExtra(ApiWords.RESULT_INTENT, PendingIntent::class.java)
            if (result.getIntExtra(ApiWords.RESULT_CODE, -1) != ApiWords.RESULT_CODE_USER_INTERACTION_REQUIRED ||
                pending == null || screens.size > 4) return Answer(result, output, screens)
            val screen = stage.open(shadowOf(pending).savedIntent).also { screens += it }
            when (screen) {
                is ConsentActivity -> button(if (allows) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
                is CardErrandActivity -> present(screen)
                else -> return Answer(result, output, screens)
            }
            val done = shadowOf(screen)
            if (done.resultCode != Activity.RESULT_OK) return Answer(result, output, screens)
            // An errand gives back the request to repeat; consent gives nothing, so the app repeats its own.
            request = done.resultIntent ?: request
        }
    }

    /** One exchange: the input written and closed before the call, the output read after it. */
    private fun execute(request: Intent, input: ByteArray): Pair<Intent, ByteArray> {
        // Under Robolectric a pipe is a file: nothing blocks, so each side is written whole in turn.
        val pipe = ParcelFileDescriptor.createPipe()
        ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(input) }
        val output = api.createOutputPipe(PIPE)!!
        ShadowBinder.setCallingUid(UID)
        val result = try { api.execute(request, pipe[0], PIPE) } finally { ShadowBinder.reset() }
        return result to ParcelFileDescriptor.AutoCloseInputStream(output).use { it.readBytes() }
    }

    /** The user types the PIN if asked, presents the card, and takes it away once the screen is done. */
    private fun present(screen: CardErrandActivity) {
        val card = card ?: return
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            Stage.views(dialog.window!!.decorView).filterIsInstance<EditText>().firstOrNull()?.let {
                it.setText(pin)
                button(DialogInterface.BUTTON_POSITIVE)
            }
        }
        val held = CardReader.present(card, screen)
        while (!held.await(50)) if (shadowOf(screen).resultCode == Activity.RESULT_OK) held.takeAway()
    }

    private fun button(which: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        stage.idle()
    }

    /**
     * Binds as Android does. Robolectric starts no bound service itself: the service the manifest
     * names for the action is made here and its binder handed to the connection.
     */
    private fun bind(): IOpenPgpService2 {
        val app = stage.app
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; uid = UID; nonLocalizedLabel = LABEL }
        })
        pm.setPackagesForUid(UID, PACKAGE)
        val wanted = Intent(ApiWords.SERVICE).setPackage(app.packageName)
        val found = app.packageManager.resolveService(wanted, 0)!!.serviceInfo
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(found.name) as Class<Service>, wanted).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(wanted,
            ComponentName(found.packageName, found.name), service.onBind(wanted))
        var bound: IBinder? = null
        app.bindService(wanted, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) { bound = binder }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        stage.idle()
        return IOpenPgpService2.Stub.asInterface(bound)!!
    }

    companion object {
        const val PACKAGE = "com.example.mail"
        const val LABEL = "Example Mail"
        const val UID = 10_321
        private const val PIPE = 7
    }
}
