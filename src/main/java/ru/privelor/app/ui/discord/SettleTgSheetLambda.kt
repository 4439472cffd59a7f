/*
 * Builds a suspend fling handler for the attach sheet. The handler captures the sheet motion,
 * density, scope, dismiss callback and shared sheet state, and passes each vertical velocity it
 * receives, as vy, to settleTgSheet along with them.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal fun settleTgSheetLambda(
    tgMotion: TgAttachMotion,
    density: Density,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    dismissEnabled: MutableState<Boolean>,
    selected: MutableState<List<Uri>>,
    galleryPreview: MutableState<ChatPhotoViewerState?>,
): suspend CoroutineScope.(Float) -> Unit =
    { vy ->
        settleTgSheet(
            tgMotion,
            density,
            scope,
            onDismiss,
            dismissEnabled,
            selected,
            galleryPreview,
            vy,
        )
    }
