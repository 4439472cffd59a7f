/*
 * Orders chats by activity time, newest first, by comparing b to a.
 */
package ru.privelor.app.data

import kotlin.comparisons.compareValues

class DmLastActivityComparator : Comparator<AuraDm> {
    override fun compare(a: AuraDm, b: AuraDm): Int =
        compareValues(b.lastActivityAt, a.lastActivityAt)
}
