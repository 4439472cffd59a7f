/*
 * Exposes the message action menu icons as composable lambdas typed in Compose's raw calling
 * convention of tint, Composer and changed flags. Each slot wraps a small body object in a Compose
 * runtime lambda under its own integer group key. Each body object forwards its invoke to an icon
 * composable cast to that same function type. A call therefore runs slot, then body object, then
 * icon composable, drawing with the tint the caller passes. Because every slot is a val of one
 * object, all ten body objects are created together when TgMessageActionsIcons is first touched.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Icon slots of the message actions menu; each body takes the icon tint.
@Suppress("UNCHECKED_CAST")
object TgMessageActionsIcons {
    /**
     * The Int is the group key Compose uses to tell this lambda apart, and it differs for each
     * slot; false creates the lambda untracked, and the result is cast because the runtime returns
     * a general lambda type.
     */
    internal val replyIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1201148094, false, TgMessageActionsReplyIconBody.INSTANCE,
        ).asIconSlot()
    internal val copyIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1594724647, false, TgMessageActionsCopyIconBody.INSTANCE,
        ).asIconSlot()
    internal val editIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1554755334, false, TgMessageActionsEditIconBody.INSTANCE,
        ).asIconSlot()
    internal val pinIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1514786021, false, TgMessageActionsPinIconBody.INSTANCE,
        ).asIconSlot()
    internal val forwardIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1474816708, false, TgMessageActionsForwardIconBody.INSTANCE,
        ).asIconSlot()
    internal val readersIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1434847395, false, TgMessageActionsReadersIconBody.INSTANCE,
        ).asIconSlot()
    internal val callIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1394878082, false, TgMessageActionsCallIconBody.INSTANCE,
        ).asIconSlot()
    /**
     * The call variant of reply uses the second reply icon composable, not the one behind
     * replyIcon.
     */
    internal val callReplyIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1354908769, false, TgMessageActionsCallReplyIconBody.INSTANCE,
        ).asIconSlot()
    /**
     * Both delete slots draw trash icons, but the plain and call variants use two different trash
     * composables.
     */
    internal val deleteIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1314939456, false, TgMessageActionsDeleteIconBody.INSTANCE,
        ).asIconSlot()
    internal val callDeleteIcon: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1274970143, false, TgMessageActionsCallDeleteIconBody.INSTANCE,
        ).asIconSlot()
}

/**
 * Bodies of the slots above: each draws one of the menu icons with the tint it is given, in the
 * calling convention of a composable (Color, Composer, changed flags).
 */
private fun menuIconBody(icon: @Composable (Color) -> Unit): Function3<Color, Composer, Int, Unit> = icon.asIconSlot()

/**
 * A composable lambda is a function of every arity at once, so a checked cast to one arity
 * fails at run time; this cast is left unchecked.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asIconSlot(): T = this as T

/**
 * Implements the function type by delegation, so invoking the object passes tint, composer and
 * flags straight to the wrapped icon composable.
 */
internal object TgMessageActionsReplyIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReplyIconFirst) {
    /**
     * Returns the object itself, so the slot code can name Body.INSTANCE as a plain value.
     */
    val INSTANCE get() = this
}

internal object TgMessageActionsCopyIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsCopyIcon) {
    val INSTANCE get() = this
}

internal object TgMessageActionsEditIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsEditIcon) {
    val INSTANCE get() = this
}

internal object TgMessageActionsPinIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsPinIcon) {
    val INSTANCE get() = this
}

internal object TgMessageActionsForwardIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsForwardIcon) {
    val INSTANCE get() = this
}

internal object TgMessageActionsReadersIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReadersIcon) {
    val INSTANCE get() = this
}

/**
 * The call action is drawn with the phone icon composable.
 */
internal object TgMessageActionsCallIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsPhoneIcon) {
    val INSTANCE get() = this
}

internal object TgMessageActionsCallReplyIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReplyIconSecond) {
    val INSTANCE get() = this
}

internal object TgMessageActionsDeleteIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsTrashIconFirst) {
    val INSTANCE get() = this
}

internal object TgMessageActionsCallDeleteIconBody :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsTrashIconSecond) {
    val INSTANCE get() = this
}
