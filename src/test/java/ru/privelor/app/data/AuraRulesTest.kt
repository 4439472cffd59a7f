/*
 * Checks pure formatting and storage helpers, with Robolectric supplying an application Context:
 * emoji-only message scale, presence and status labels, Russian member-count plurals, outbox
 * persistence and session prefs. Persistence is tested by writing through one instance and reading
 * through a fresh one built on the same context.
 */
package ru.privelor.app.data

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuraRulesTest {
    @Test
    fun emojiOnlyScaleCountsSequences() {
        // A skin-toned thumb and a joined family sequence count as two emoji, not as their code
        // points, and the surrounding spaces are ignored.
        assertEquals(EmojiOnlyScale.Jumbo, emojiOnlyScale(" 👍🏽👨‍👩‍👧 "))
        // Four emoji scale to Large, seven to Medium, and any text alongside them gives None.
        assertEquals(EmojiOnlyScale.Large, emojiOnlyScale("😀😀😀😀"))
        assertEquals(EmojiOnlyScale.Medium, emojiOnlyScale("😀".repeat(7)))
        assertEquals(EmojiOnlyScale.None, emojiOnlyScale("ok 😀"))
    }

    @Test
    fun presenceLabels() {
        // A dnd status mode overrides active presence, but an offline presence wins over dnd.
        assertEquals("dnd", normalizedPresence(AuraUser("u", "n", presence = "active", statusMode = "dnd")))
        assertEquals("offline", normalizedPresence(AuraUser("u", "n", presence = "offline", statusMode = "dnd")))
        // Russian plural forms: 1 участник, 3 участника, 11 участников and 22 участника.
        assertEquals(listOf("1 участник", "3 участника", "11 участников", "22 участника"), listOf(1, 3, 11, 22).map(::formatGroupMemberCount))
        // A typer's name produces the typing label; with no name, flipping the third argument from
        // false to true turns "ожидание сети" into "в сети".
        assertEquals("Ира печатает…", telegramChatStatusLabel("active", true, false, null, false, 0, "Ира"))
        assertEquals("ожидание сети", telegramChatStatusLabel("active", true, false, null, false, 0, null))
        assertEquals("в сети", telegramChatStatusLabel("active", true, true, null, false, 0, null))
        // A last-seen time five seconds ago reads as "был(а) только что".
        assertEquals("был(а) только что", telegramChatStatusLabel("offline", false, true, System.currentTimeMillis() - 5_000, false, 0, null))
    }

    @Test
    fun outboxKeepsEntriesOldestFirstAcrossReloads() {
        val context = RuntimeEnvironment.getApplication()
        val outbox = ChatOutbox(context)
        outbox.upsert(ChatOutbox.Entry("c2", "local:2", "room", "second", null, 20L, "text"))
        // Entries are added newest first, with createdAt values 20 and then 10.
        outbox.upsert(ChatOutbox.Entry("c1", "local:1", "room", "first", null, 10L, "text"))
        // A new ChatOutbox reads back the persisted entries; sorting puts createdAt 10 before 20.
        val reloaded = ChatOutbox(context).forRoom("room").sortedWith(ReconcileOutboxComparator<Any>())
        assertEquals(listOf("first", "second"), reloaded.map { it.text })
        val placeholders = reloaded.map { it.toMessage() }.sortedWith(OutboxCreatedAtComparator())
        // Entries turned into messages are placeholders awaiting network, with no upload progress.
        assertTrue(placeholders.all { it.awaitingNetwork && it.uploadProgress == null })
        outbox.remove("c1")
        // Removal is persisted too: a fresh instance sees only c2.
        assertEquals(listOf("c2"), ChatOutbox(context).all().map { it.clientId })
    }

    @Test
    fun prefsKeepTheSessionAndTheDeviceId() {
        val prefs = AuraPrefs(RuntimeEnvironment.getApplication())
        // Read before clearSession so it can be compared afterwards.
        val device = prefs.deviceId
        assertFalse(prefs.hasSession)
        prefs.nick = "Аня"
        prefs.isRegistered = true
        // Setting the nick and isRegistered is enough for a fresh instance to report a session.
        assertTrue(AuraPrefs(prefs.appContext).hasSession)
        prefs.snoozeAppUpdate(40, 1.0)
        assertTrue(prefs.isAppUpdateSnoozed(40))
        // The snooze covers only version 40; version 41 is not snoozed.
        assertFalse(prefs.isAppUpdateSnoozed(41))
        prefs.clearSession()
        assertFalse(prefs.hasSession)
        // clearSession keeps the device id, so the device stays the same after sign-out.
        assertEquals(device, AuraPrefs(prefs.appContext).deviceId)
    }
}
