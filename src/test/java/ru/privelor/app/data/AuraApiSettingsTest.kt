/*
 * Exercises AuraApi's profile and content endpoints against the test server: profile text, avatar
 * upload, banner colour, idea submission with its cooldown, release notes and the GIF catalogue.
 * Each account test works on the device id of a freshly registered account. Uploaded media is read
 * back through StandIn.fetch and compared byte for byte.
 */
package ru.privelor.app.data

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privelor.app.StandIn

@RunWith(RobolectricTestRunner::class)
class AuraApiSettingsTest {
    @Before
    fun server() = StandIn.ensure()

    /**
     * A few bytes sent as an image, then compared exactly after upload.
     */
    private val picture = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    /**
     * Sends the bytes as a base64 data URL, the form that the avatar and idea calls take.
     */
    private val pictureDataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(picture)

    @Test
    fun profileSavesNickAndBio() {
        val device = StandIn.account().account.deviceId
        val nick = StandIn.nick()
        // The bio " Пишу код " comes back trimmed to "Пишу код"; the third field is null.
        assertEquals(AuraApi.ProfileResult.Ok(nick, "Пишу код", null), AuraApi.updateProfile(device, nick, " Пишу код "))
    }

    @Test
    fun avatarIsServedFromTheUrlItGets() {
        val device = StandIn.account().account.deviceId
        val uploaded = AuraApi.uploadAvatar(device, pictureDataUrl) as AuraApi.AvatarResult.Ok
        // absoluteMediaUrl turns the returned avatar path into a full URL, and the bytes served
        // there must equal those uploaded.
        assertArrayEquals(picture, StandIn.fetch(absoluteMediaUrl(uploaded.avatarUrl)!!))
    }

    @Test
    fun bannerColourIsSetAndRemoved() {
        val device = StandIn.account().account.deviceId
        assertEquals(AuraApi.BannerResult.Ok("#3E63DD"), AuraApi.updateBanner(device, "#3E63DD", remove = false))
        // Removing takes remove = true with a null colour, and the banner then reads as null.
        assertEquals(AuraApi.BannerResult.Ok(null), AuraApi.updateBanner(device, null, remove = true))
    }

    @Test
    fun ideaWithPhotoIsTakenThenCoolsDown() {
        val device = StandIn.account().account.deviceId
        val sent = AuraApi.submitIdea(device, "Тёмная тема", "Чтобы ночью не слепило", "ui", "telegram", images = listOf(pictureDataUrl))
        val readyAt = (sent as AuraApi.IdeaResult.Ok).cooldownUntilMs
        // The cooldown must end at least 29 minutes from now, which leaves a minute of slack on a
        // 30-minute window.
        assertTrue(readyAt > System.currentTimeMillis() + 29 * 60_000L)
        // A second idea within the cooldown is refused, and the refusal carries the same ready
        // time as the first.
        assertEquals(
            AuraApi.IdeaResult.Err("Можно отправить только одну идею раз в 30 минут", readyAt),
            AuraApi.submitIdea(device, "Ещё", "Одна", "other", null),
        )
    }

    @Test
    fun whatsNewTellsTheNewestReleaseNotes() {
        // Publishes version 31 with two bullet lines of notes.
        StandIn.publishUpdate(31, "3.4.3", "- Звонки в группах\n- Опросы", byteArrayOf(1, 2, 3))
        // Other tests may publish later versions; the newest one is what both calls describe.
        val newest = JSONObject(String(StandIn.fetch("/api/app/update")))
        // "- Звонки в группах\n- Опросы" becomes ["Звонки в группах", "Опросы"].
        val notes = newest.getString("notes").lines().map { it.removePrefix("- ") }
        val whatsNew = AuraApi.fetchWhatsNew()!!
        assertEquals(newest.getString("versionName"), whatsNew.version)
        assertEquals(notes, whatsNew.highlights)
        // Each highlight also becomes a card title, in the same order.
        assertEquals(notes, whatsNew.cards.map { it.title })
    }

    @Test
    fun gifCategoriesAndSearchServeTheCatalogue() {
        val categories = AuraApi.gifCategories().getOrThrow()
        assertTrue(AuraApi.GifCategory("good-morning", "Доброе утро", "good morning") in categories)
        val found = AuraApi.gifSearch("good morning").getOrThrow().items
        // found must be non-empty, and every hit's title must contain the query.
        assertTrue(found.isNotEmpty() && found.all { "good morning" in it.title.orEmpty() })
        // The preview's first four bytes must read "GIF8", the start of a GIF header.
        assertEquals("GIF8", String(StandIn.fetch(found.first().previewUrl).copyOf(4)))
    }
}
