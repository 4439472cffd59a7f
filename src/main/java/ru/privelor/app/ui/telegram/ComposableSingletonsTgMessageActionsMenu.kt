package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Icon slots of the message actions menu; each body takes the icon tint.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$TgMessageActionsMenuKt` {
    /**
     * Built once when the object initializes, so every call site shares this instance rather than
     * making a new lambda on each recomposition. The Int in the type is the Compose changed-flags
     * argument, passed after the Composer.
     */
    internal val `lambda$1201148094`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1201148094, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1201148094$1`.INSTANCE,
        ).asIconSlot()
    /**
     * The cast checks only that the body is a Function3. If a body's parameters stop matching
     * (Color, Composer, Int), the failure shows up when it is invoked, not here.
     */
    internal val `lambda$1594724647`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1594724647, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1594724647$1`.INSTANCE,
        ).asIconSlot()
    /**
     * Each key passed to composableLambdaInstance is a separate Int literal with its own body.
     * Reusing one key for a different body would make two slots share one identity.
     */
    internal val `lambda$1554755334`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1554755334, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1554755334$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1514786021`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1514786021, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1514786021$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1474816708`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1474816708, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1474816708$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1434847395`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1434847395, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1434847395$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1394878082`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1394878082, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1394878082$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1354908769`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1354908769, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1354908769$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1314939456`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1314939456, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1314939456$1`.INSTANCE,
        ).asIconSlot()
    internal val `lambda$1274970143`: Function3<Color, Composer, Int, Unit> =
        composableLambdaInstance(
            1274970143, false, `ComposableSingletons$TgMessageActionsMenuKt$lambda$1274970143$1`.INSTANCE,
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

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1201148094$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReplyIconFirst) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1594724647$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsCopyIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1554755334$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsEditIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1514786021$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsPinIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1474816708$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsForwardIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1434847395$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReadersIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1394878082$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsPhoneIcon) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1354908769$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsReplyIconSecond) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1314939456$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsTrashIconFirst) {
    val INSTANCE get() = this
}

internal object `ComposableSingletons$TgMessageActionsMenuKt$lambda$1274970143$1` :
    Function3<Color, Composer, Int, Unit> by menuIconBody(TgMessageActionsTrashIconSecond) {
    val INSTANCE get() = this
}
