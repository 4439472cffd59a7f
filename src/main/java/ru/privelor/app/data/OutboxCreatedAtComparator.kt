/*
 * Orders messages oldest first by createdAt, as stitchOutbox needs for outbox entries.
 */
package ru.privelor.app.data

import kotlin.comparisons.compareValues

class OutboxCreatedAtComparator : Comparator<AuraMessage> {
    override fun compare(a: AuraMessage, b: AuraMessage): Int =
        compareValues(a.createdAt, b.createdAt)
}
