/*
 * Models a poll whose vote totals and a user's chosen option are computed from each option's voter
 * ID list.
 */
package ru.privelor.app.data

data class AuraPoll(
    val question: String,
    val options: List<AuraPollOption> = emptyList(),
    val createdAt: Long = 0L,
    val endsAt: Long = 0L,
    val closed: Boolean = false
) {
    val totalVotes: Int get() = options.sumOf { it.votes }
    fun votedOptionId(userId: String?): String? {
        if (userId.isNullOrBlank()) return null
        // If a user appears in several options, the first one wins.
        return options.firstOrNull { userId in it.voterIds }?.id
    }
}
