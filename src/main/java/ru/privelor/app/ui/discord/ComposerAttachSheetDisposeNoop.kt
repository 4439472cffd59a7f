/*
 * A disposable-effect result whose dispose does nothing, for effects needing no cleanup.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult

class ComposerAttachSheetDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
