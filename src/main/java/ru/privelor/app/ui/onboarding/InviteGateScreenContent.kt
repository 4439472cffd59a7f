package ru.privelor.app.ui.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Лямбда экрана InviteGateScreen с захваченными значениями. */
internal class InviteGateScreenContent(
   private val firstText: String,
   private val number: Long,
   private val firstAction: Function0<Unit>,
   private val flag: Boolean,
   private val secondText: String,
   private val thirdText: String,
   private val secondAction: Function0<Unit>,
   private val thirdAction: Function0<Unit>,
   private val state: MutableState<*>,
   private val fourthText: String?,
   private val onValue: Function1<Any, Unit>,
   private val fourthAction: Function0<Unit>,
) : Function2<Any, Any, Any> {
   /**
    * Arguments must follow the parameter order of InviteGateScreen$lambda$20. A composer that is
    * not a Composer, or a changed that is not an Int, makes the casts throw ClassCastException.
    */
   override fun invoke(composer: Any, changed: Any): Any =
      `InviteGateScreen$lambda$20`(
         firstText,
         number,
         firstAction,
         flag,
         secondText,
         thirdText,
         secondAction,
         thirdAction,
         state,
         fourthText,
         onValue,
         fourthAction,
         composer as Composer,
         changed as Int,
      )
}
