/*
 * Function object that returns null for every argument, giving no content type.
 */
package ru.privelor.app.ui.discord

object PhotoGridDefaultContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
