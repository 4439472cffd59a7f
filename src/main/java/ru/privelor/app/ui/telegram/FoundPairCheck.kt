/*
 * True when the pair's index is non-negative: ("x", -1) gives false.
 */
package ru.privelor.app.ui.telegram

internal fun hasFoundIndex(pair: Pair<String, Int>): Boolean = pair.second >= 0
