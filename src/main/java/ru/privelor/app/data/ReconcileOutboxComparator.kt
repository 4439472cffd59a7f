/*
 * Orders outbox entries by createdAt ascending, so older entries sort first.
 */
package ru.privelor.app.data

class ReconcileOutboxComparator<T> : Comparator<ChatOutbox.Entry> {
    override fun compare(a: ChatOutbox.Entry, b: ChatOutbox.Entry) =
        compareValues(a.createdAt, b.createdAt)
}
