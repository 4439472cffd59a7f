/*
 * On disposal, requests portrait orientation for the given activity; a null activity makes
 * disposal do nothing.
 */
package ru.privelor.app.ui.discord

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class RestoreOrientationEffect(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
