package ru.privelor.app.ui.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Лямбда экрана InviteGateScreen с захваченными значениями. */
internal class InviteGateScreenContent(
   private val status: String,
   private val expiresAt: Long,
   private val onContinue: Function0<Unit>,
   private val checking: Boolean,
   private val input: String,
   private val message: String,
   private val onSubmitInput: Function0<Unit>,
   private val onHaveAccount: Function0<Unit>,
   private val otherLink: MutableState<*>,
   private val inviterNick: String?,
   private val onInput: Function1<Any, Unit>,
   private val onRetry: Function0<Unit>,
) : Function2<Any, Any, Any> {
   /**
    * Arguments must follow the parameter order of inviteGateBody. A composer that is
    * not a Composer, or a changed that is not an Int, makes the casts throw ClassCastException.
    */
   override fun invoke(composer: Any, changed: Any): Any =
      inviteGateBody(
         status,
         expiresAt,
         onContinue,
         checking,
         input,
         message,
         onSubmitInput,
         onHaveAccount,
         otherLink,
         inviterNick,
         onInput,
         onRetry,
         composer as Composer,
         changed as Int,
      )
}
