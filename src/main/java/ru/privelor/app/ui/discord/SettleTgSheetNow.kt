/*
 * Wraps settleTgSheet as a single-argument velocity function that captures the motion, density,
 * scope, dismiss callback and state holders, matching the settle type TgSheetScrollConnection
 * takes.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/** Проход до [settleTgSheet]. */
internal class SettleTgSheetNow(
    private val tgMotion: TgAttachMotion,
    private val density: Density,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val dismissEnabled: MutableState<Boolean>,
    private val selected: MutableState<List<Uri>>,
    private val galleryPreview: MutableState<ChatPhotoViewerState?>
) : (Float) -> Unit {
    override fun invoke(velocityY: Float) {
        // Passes the MutableState holders themselves, so settleTgSheet can read or set their
        // current values.
        settleTgSheet(tgMotion, density, scope, onDismiss, dismissEnabled, selected, galleryPreview, velocityY)
    }
}
