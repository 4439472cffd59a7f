package ru.privelor.app.ui.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteTokenTest {
    /**
     * Five mixed characters and 35 "x" make a 40-character token with both letter cases, a digit,
     * "_" and "-".
     */
    private val token = "Ab3_-" + "x".repeat(35)

    @Test
    fun linksAndBareTokensGiveTheToken() {
        assertEquals(token, extractAccountInviteToken("aura://invite/$token"))
        assertEquals(token, extractAccountInviteToken("  https://invite-host.example/invite/$token "))
        assertEquals(token, extractAccountInviteToken("https://aura.example/join?invite=$token"))
        assertEquals(token, extractAccountInviteToken(token))
    }

    @Test
    fun anythingElseIsNoToken() {
        assertNull(extractAccountInviteToken("aura://invite/short"))
        assertNull(extractAccountInviteToken("https://other.example/invite/$token"))
        assertNull(extractAccountInviteToken("$token!"))
        assertNull(extractAccountInviteToken(""))
    }
}
