package org.velneto.foodjis

import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build

/**
 * Whether links to our web domains, such as the one a token hands over when it is tapped, open
 * this app. Since Android 12 the user allows that per app, on the app's "Open by default" page.
 */
object Taps {

    /** True where links open an app by domain, which the user must allow. */
    val byDomain: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** True when every domain this app declares opens here. */
    fun ours(context: Context): Boolean {
        if (!byDomain) return false
        return runCatching {
            val state = context.getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(context.packageName) ?: return false
            val hosts = state.hostToStateMap
            state.isLinkHandlingAllowed && hosts.isNotEmpty() &&
                hosts.values.all { it != DomainVerificationUserState.DOMAIN_STATE_NONE }
        }.getOrDefault(false)
    }

    /** The system page where the user lets this app open its links. */
    fun door(context: Context): Intent =
        Intent(android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
            Uri.parse("package:${context.packageName}"))
}
