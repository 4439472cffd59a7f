/*
 * Parses socket JSON into app models through the extension readers, and checks how they normalise
 * what they read. The readers fill defaults and drop entries they cannot use. absoluteMediaUrl
 * resolves media paths against BuildConfig.AURA_API_BASE.
 */
package ru.privelor.app.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privelor.app.BuildConfig

@RunWith(RobolectricTestRunner::class)
class AuraSocketReadersTest {
    @Test
    fun messageFramesParseWithReplyAttachmentPollAndSecondsTime() {
        val m = JSONObject(
            """{"id":"m1","roomId":"c1","userId":"u1","nick":"Аня","text":" ","createdAt":1700000000,
            "reactions":{"👍":["u2","u3"],"x":[]},
            "replyTo":{"id":"m0","userId":"u2","nick":"Боря","text":"","attachment":{"url":"/uploads/a.png","mime":"image/png"}},
            "attachment":{"url":"/uploads/v.ogg","name":"v.ogg","mime":"audio/ogg","voice":true,"duration":2.5,"waveform":[0.5,2]},
            "poll":{"question":"Куда?","options":[{"id":"a","text":"Сюда","voterIds":["u1"]},{"text":"Туда"}]}}""",
        ).optMessage()!!
        // createdAt arrives in seconds and is scaled to milliseconds: 1700000000 becomes
        // 1700000000000.
        assertEquals(1_700_000_000_000L, m.createdAt)
        // The empty reaction list under "x" is dropped.
        assertEquals(mapOf("👍" to listOf("u2", "u3")), m.reactions)
        assertEquals("m0", m.replyTo!!.id)
        // A reply with an attachment but empty text still records the attachment and its mime
        // type.
        assertTrue(m.replyTo!!.hasAttachment)
        assertEquals("image/png", m.replyTo!!.attachmentMime)
        assertEquals(AttachmentKind.Voice, m.attachment!!.kind)
        // Waveform values 0.5 and 2 come out as 0.5f and 1f.
        assertEquals(listOf(0.5f, 1f), m.attachment!!.waveform)
        // The option with no id is given "opt-1", from its index 1.
        assertEquals(listOf("a", "opt-1"), m.poll!!.options.map { it.id })
        // The message text is blank, so the preview falls back to the voice-message label.
        assertEquals("Голосовое сообщение", m.previewSnippet())
    }

    @Test
    fun listsSkipEntriesWithoutIds() {
        val dms = JSONArray("""[{"id":"d1","name":"A","channelId":"c1","members":[{"id":"u1","nick":"A"},{"nick":"no id"}]},{"name":"x"}]""")
            .toDmList()
        // The entry with no id is skipped in the list, and so is the member with no id.
        assertEquals(1, dms.size)
        assertEquals(1, dms[0].members.size)
        // An id starting with "saved-" marks the saved-messages chat.
        assertTrue(JSONObject("""{"id":"saved-1"}""").optDm()!!.isSaved)
        assertEquals("r1", JSONArray("""[{"id":"r1","readAt":5}]""").toMessageReaderList().single().id)
        assertEquals("c9", JSONArray("""[{"id":"c9","name":"G"}]""").toChannelHitList().single().id)
        // A poll with only one option reads as null.
        assertNull(JSONObject("""{"question":"q","options":[{"text":"one"}]}""").optPoll())
    }

    @Test
    fun mediaUrlsResolveAgainstTheConfiguredBase() {
        val base = BuildConfig.AURA_API_BASE.trimEnd('/')
        // The media path depends on the scheme: an https base keeps /uploads, and any other base
        // maps to /api/media.
        val uploads = if (base.startsWith("https://")) "uploads" else "api/media"
        assertEquals("$base/$uploads/x/a.png", absoluteMediaUrl("/uploads/x/a.png"))
        // An absolute localhost URL is rebased onto the configured base and keeps its query
        // string.
        assertEquals("$base/$uploads/x/a.png?s=1", absoluteMediaUrl("http://localhost/uploads/x/a.png?s=1"))
        assertEquals("data:image/png;base64,AA", absoluteMediaUrl("data:image/png;base64,AA"))
        assertEquals("https://other.example/a.png", absoluteMediaUrl("https://other.example/a.png"))
        // Data URLs and other hosts pass through unchanged; a blank string gives null.
        assertNull(absoluteMediaUrl(" "))
    }
}
