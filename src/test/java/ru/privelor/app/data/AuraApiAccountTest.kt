/*
 * Calls AuraApi's account endpoints directly, with no UI, against the test server that @Before
 * ensures is running. The tests cover invite creation, validation and revocation, the email-code
 * flow for new and existing addresses, and registration. Every test makes fresh accounts with
 * random nicks, emails and devices, so tests do not collide on the one server the JVM shares. Each
 * result is cast to the subtype it is expected to be, so a different outcome fails with a
 * ClassCastException.
 */
package ru.privelor.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privelor.app.StandIn

@RunWith(RobolectricTestRunner::class)
class AuraApiAccountTest {
    @Before
    fun server() = StandIn.ensure()

    /**
     * The invite token is the last path segment of the invite URL.
     */
    private fun inviteToken(user: AuraApi.RegisterResult.Ok): String =
        (AuraApi.createAccountInvite(user.account.deviceId, user.inviteAuthToken) as AuraApi.CreateInviteResult.Ok)
            .url.substringAfterLast('/')

    @Test
    fun inviteValidatesWithItsInviter() {
        val inviter = StandIn.account()
        // A valid invite reports its inviter's nick and an expiry in the future.
        val valid = AuraApi.validateAccountInvite(inviteToken(inviter)) as AuraApi.ValidateInviteResult.Valid
        assertEquals(inviter.account.nick, valid.info.inviterNick)
        assertTrue(valid.info.expiresAt > System.currentTimeMillis())
    }

    @Test
    fun replacedInviteReportsRevoked() {
        val inviter = StandIn.account()
        val first = inviteToken(inviter)
        // Creating a second invite is what revokes the first one.
        inviteToken(inviter)
        assertEquals(AuraApi.ValidateInviteResult.Invalid("revoked"), AuraApi.validateAccountInvite(first))
    }

    @Test
    fun newEmailVerifiesAndRegistersWithNickAndLook() {
        val email = StandIn.email()
        val device = StandIn.device()
        val sent = AuraApi.requestEmailCode(email, device) as AuraApi.RequestCodeResult.Ok
        // An address with no account is reported as new when the code is sent.
        assertTrue(sent.isNew)
        val verified = AuraApi.verifyEmailCode(email, sent.devCode!!, device) as AuraApi.VerifyCodeResult.New
        assertEquals(email, verified.email)
        val nick = StandIn.nick()
        val registered = AuraApi.register(verified.emailToken, nick, device, "telegram") as AuraApi.RegisterResult.Ok
        // The new account keeps this device, nick, email and look; the fourth field is null.
        assertEquals(AuraApi.Account(device, nick, email, null, "telegram"), registered.account)
        assertTrue(registered.inviteAuthToken.isNotBlank())
    }

    @Test
    fun existingEmailSignsInOnAnotherDevice() {
        val user = StandIn.account()
        val device = StandIn.device()
        val sent = AuraApi.requestEmailCode(user.account.email, device) as AuraApi.RequestCodeResult.Ok
        // A known address is not new, and verifying its code signs in instead of returning an
        // emailToken.
        assertFalse(sent.isNew)
        val signedIn = AuraApi.verifyEmailCode(user.account.email, sent.devCode!!, device) as AuraApi.VerifyCodeResult.Existing
        // Signing in on another device returns the same account with only deviceId changed, and
        // the same invite token.
        assertEquals(user.account.copy(deviceId = device), signedIn.account)
        assertEquals(user.inviteAuthToken, signedIn.inviteAuthToken)
    }

    @Test
    fun wrongCodeIsRejected() {
        val email = StandIn.email()
        val device = StandIn.device()
        val code = (AuraApi.requestEmailCode(email, device) as AuraApi.RequestCodeResult.Ok).devCode!!
        // Whatever the real code is, this picks a different six-digit code.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(AuraApi.VerifyCodeResult.Err("code_wrong"), AuraApi.verifyEmailCode(email, wrong, device))
    }

    @Test
    fun takenNickIsRefusedWhateverItsCase() {
        val taken = StandIn.account().account.nick
        val device = StandIn.device()
        val token = StandIn.emailToken(StandIn.email(), device)
        // The random nick is "u" plus hex characters, so uppercase() changes it, yet the server
        // still treats it as taken.
        assertEquals(AuraApi.RegisterResult.Err("nick_taken"), AuraApi.register(token, taken.uppercase(), device, "discord"))
    }
}
