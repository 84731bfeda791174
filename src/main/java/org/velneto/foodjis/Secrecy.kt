package org.velneto.foodjis

import android.view.Window
import android.view.WindowManager

// FLAG_SECURE : masque le contenu de la fenetre dans l'apercu des applis
// recentes et les captures d'ecran.
object Secrecy {
    fun shield(window: Window) =
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

    fun unshield(window: Window) =
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
