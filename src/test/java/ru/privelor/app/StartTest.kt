/*
 * Drives MainActivity through AuraScreen by its visible Russian labels, from the intro screen
 * through the invite gate, email sign-in, registration and sign-out. Invites and existing accounts
 * are created directly through AuraApi on the test server, and the UI is then checked against
 * them. Email sign-in relies on the server returning the code as devCode, which the UI shows as
 * "Dev-код: " followed by six digits. The tests check both what the screen shows and what
 * AuraPrefs has stored. Each test starts its own screen, and the @After hook closes it.
 */
package ru.privelor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.data.AuraApi

/** The start from MainActivity: intro, invite gate, email sign-in, registration, sign-out. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * lateinit, so each test must assign it through AuraScreen.start before anything can fail;
     * otherwise close() itself throws.
     */
    private lateinit var screen: AuraScreen

    @After
    fun close() = screen.close()

    /**
     * Issues an invite link from the inviter's device and invite token; the cast throws if the
     * server does not return Ok.
     */
    private fun invite(inviter: AuraApi.RegisterResult.Ok): String =
        (AuraApi.createAccountInvite(inviter.account.deviceId, inviter.inviteAuthToken) as AuraApi.CreateInviteResult.Ok).url

    /** From the login screen: the address, then the code the server hands back as devCode. */
    private fun enterEmailAndCode(email: String, code: ((String) -> String) = { it }) {
        // Types into the field labelled "Почта", then asks for a code.
        screen.type("Почта", email)
        screen.click("Получить код")
        // waitUntil returns the first non-null regex match; group 1 holds the six digits shown on
        // the screen.
        val devCode = screen.waitUntil("the dev code") { screen.texts().firstNotNullOfOrNull { Regex("Dev-код: (\\d{6})").find(it) } }
        // The code lambda lets a caller type something other than the real code; by default it
        // passes the code unchanged.
        screen.type("Код из письма", code(devCode.groupValues[1]))
    }

    @Test
    fun introLeadsThroughTheGateToLogin() {
        screen = AuraScreen.start()
        screen.click("Продолжить")
        // With no invite link, the intro leads to the invite gate instead of the login screen.
        screen.waitFor("В Aura входят по приглашению")
        screen.click("У меня уже есть аккаунт")
        screen.waitFor("Вход в Aura")
    }

    @Test
    fun inviteLinkIsValidatedWithItsInviter() {
        // Starts the server before any AuraApi call is made or the app opens.
        StandIn.ensure()
        val inviter = StandIn.account()
        // The invite URL is handed to the activity as its launch Uri.
        screen = AuraScreen.start(Uri.parse(invite(inviter)))
        screen.waitFor("${inviter.account.nick} приглашает тебя в Aura")
        screen.click("Продолжить")
        screen.waitFor("Вход в Aura")
    }

    @Test
    fun replacedInviteShowsItsStatus() {
        StandIn.ensure()
        val inviter = StandIn.account()
        val first = invite(inviter)
        // Issuing a second invite revokes the first, so opening with the first one shows the text
        // for invite_revoked.
        val second = invite(inviter)
        screen = AuraScreen.start(Uri.parse(first))
        screen.waitFor(AuraApi.authErrorText("invite_revoked"))
        screen.type("Ссылка или код приглашения", "not a link")
        screen.click("Проверить")
        // Text that is not a valid link or code is rejected on the spot.
        screen.waitFor("Ссылка-приглашение недействительна")
        // The invite typed in is checked, not the link the app was opened with.
        screen.type("Ссылка или код приглашения", second)
        screen.click("Проверить")
        // The second, still current invite is accepted and names its inviter.
        screen.waitFor("${inviter.account.nick} приглашает тебя в Aura")
    }

    @Test
    fun newAccountRegistersByInviteAndLandsInItsChatList() {
        StandIn.ensure()
        screen = AuraScreen.start(Uri.parse(invite(StandIn.account())))
        screen.click("Продолжить")
        // A fresh random email counts as new, so after the code the flow continues to the nick
        // step.
        enterEmailAndCode(StandIn.email())
        val nick = StandIn.nick()
        screen.type("Ник", nick)
        screen.click("Дальше")
        screen.click("Выбрать фото")
        // Writes an 8x8 PNG into the app's files directory for the picker to return.
        val photo = File(screen.activity.filesDir, "me.png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Polls until the app has launched an activity for a result; that activity is the photo
        // picker.
        val asked = screen.waitUntil("a picker") { shadowOf(screen.activity).nextStartedActivityForResult }
        // Answers the picker with RESULT_OK and the file Uri, as a real picker would.
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        screen.click("Как в Telegram")
        screen.waitFor("Чаты")
        screen.waitFor("Избранное")
        // After choosing the Telegram look, the session, the nick and the look are all persisted.
        assertTrue(screen.prefs.hasSession)
        assertEquals(nick, screen.prefs.nick)
        assertEquals("telegram", screen.prefs.preferredInterface)
        // The photo goes up once the account exists.
        val avatar = screen.waitUntil("the photo on the server") { screen.prefs.avatarUri?.takeIf { it.startsWith("/uploads/") } }
        // fetch prepends the base to a path, so this reads the stored photo back from the server.
        assertTrue(StandIn.fetch(avatar).isNotEmpty())
    }

    @Test
    fun existingAccountSignsInToItsLook() {
        StandIn.ensure()
        // The account is registered with the discord look; signing in must restore it, and that
        // look's home screen shows "Сообщения".
        val user = StandIn.account(look = "discord")
        screen = AuraScreen.start()
        screen.click("Продолжить")
        screen.click("У меня уже есть аккаунт")
        enterEmailAndCode(user.account.email)
        screen.waitFor("Сообщения")
        assertEquals(user.account.nick, screen.prefs.nick)
        assertTrue(screen.prefs.hasSession)
    }

    @Test
    fun wrongCodeShowsTheError() {
        screen = AuraScreen.start()
        screen.click("Продолжить")
        screen.click("У меня уже есть аккаунт")
        // Picks a code that must differ from the real one: 111111 if the real code is 000000, and
        // 000000 otherwise.
        enterEmailAndCode(StandIn.email()) { if (it == "000000") "111111" else "000000" }
        screen.waitFor("Неверный код")
        // A rejected code must leave no session behind.
        assertFalse(screen.prefs.hasSession)
    }

    @Test
    fun signOutReturnsToLogin() {
        StandIn.ensure()
        val user = StandIn.account(look = "discord")
        // Starts with prefs prepared by signedIn for user, so the test begins on the home screen
        // and skips the login flow.
        screen = AuraScreen.start { prefs -> signedIn(prefs, user) }
        screen.waitFor("Сообщения")
        screen.click("Настройки")
        screen.click("О приложении")
        screen.click("Выйти")
        screen.waitFor("Вход в Aura")
        // Signing out clears the stored session as well as returning to login.
        assertFalse(screen.prefs.hasSession)
    }
}
