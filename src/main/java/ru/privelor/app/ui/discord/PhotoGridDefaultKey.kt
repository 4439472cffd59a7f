/*
 * Function object that returns null for every argument, giving no item key.
 */
package ru.privelor.app.ui.discord

object PhotoGridDefaultKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
