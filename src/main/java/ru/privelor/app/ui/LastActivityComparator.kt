/*
 * Orders DMs by last activity, newest first; the swapped arguments give descending order.
 */
package ru.privelor.app.ui

import java.util.Comparator
import ru.privelor.app.data.AuraDm

class LastActivityComparator : Comparator<AuraDm> {
    override fun compare(a: AuraDm, b: AuraDm): Int =
        compareValues(b.lastActivityAt, a.lastActivityAt)
}
