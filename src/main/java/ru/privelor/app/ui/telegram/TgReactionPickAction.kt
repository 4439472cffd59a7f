/*
 * Wraps onPick and one emoji into a click callback with no arguments.
 */
package ru.privelor.app.ui.telegram

internal class TgReactionPickAction(private val onPick: (String) -> Unit, private val emoji: String) : () -> Unit {
    override fun invoke() = onPick(emoji)
}
