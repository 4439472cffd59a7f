/*
 * On disposal, shows the system bars again on the window of the dialog that hosts the viewer view.
 */
package ru.privelor.app.ui.discord

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class ShowSystemBarsEffect(
    private val viewerView: View,
) : DisposableEffectResult {
    /**
     * Only acts when the view's direct parent provides a dialog window; otherwise nothing is
     * shown.
     */
    override fun dispose() {
        (viewerView.parent as? DialogWindowProvider)?.window?.let { viewerWindow ->
            WindowCompat.getInsetsController(viewerWindow, viewerView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
