package org.velneto.foodjis

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.SshAgent

/**
 * Whether the SSH key agent runs, and which identities it serves.
 */
object SshKeys {
    /** The agent is switched on and there is an anchor to serve. */
    fun agentOn(context: Context): Boolean {
        val settings = Settings(context)
        // Without an anchor there is nothing to serve, so the switch alone does not start the
        // agent.
        return settings.sshAgent && settings.anchor != null
    }
    /**
     * Moves the old component-enabled switch of [SshAgentActivity] into the settings and resets the component to
     * its default, so this runs only once.
     */
    fun migrate(context: Context) {
        val component = ComponentName(context, SshAgentActivity::class.java)
        val manager = context.packageManager
        val was = manager.getComponentEnabledSetting(component)
        // DEFAULT means the switch was already moved, or never set.
        if (was == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return
        // Any state other than ENABLED, including the disabled states, turns the agent off.
        Settings(context).sshAgent = was == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        manager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
    }

    /**
     * The keys served for the anchor's certificate, if there is one in the store.
     */
    fun served(context: Context): List<SshAgent.Served> {
        val certs = CertStore(File(context.filesDir, "certs"))
        // An anchor missing from the store yields an empty list.
        val anchor = Settings(context).anchor?.let { certs.get(it) }
        return SshAgent.served(listOfNotNull(anchor))
    }
}
