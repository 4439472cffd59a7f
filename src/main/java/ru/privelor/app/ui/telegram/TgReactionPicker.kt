/*
 * Adapts pickReaction into a callback that takes one reaction and is bound to prefs and onReact.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraPrefs

internal class TgReactionPicker(private val prefs: AuraPrefs, private val onReact: (String) -> Unit) : (String) -> Unit {
    override fun invoke(r: String) = pickReaction(prefs, onReact, r)
}
