package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

/** Нижний отступ, значение которого читается в фазе layout через лямбду [inset]. */
fun Modifier.bottomPaddingOf(inset: () -> Dp): Modifier = layout { measurable, constraints ->
    val padPx = inset().roundToPx().coerceAtLeast(0)
    // Содержимое измеряется под высоту, уменьшенную на отступ, а занимаемая высота
    // включает отступ; содержимое размещается сверху.
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = (constraints.minHeight - padPx).coerceAtLeast(0),
            maxHeight = if (constraints.hasBoundedHeight) {
                (constraints.maxHeight - padPx).coerceAtLeast(0)
            } else {
                // An unbounded maxHeight is left as is, because subtracting from it would produce
                // a bounded value.
                constraints.maxHeight
            },
        )
    )
    // Example: with maxHeight 800 and a 100 px pad, content gets at most 700 and the total is 800.
    val height = (placeable.height + padPx).coerceIn(constraints.minHeight, constraints.maxHeight)
    layout(placeable.width, height) { placeable.place(0, 0) }
}

/**
 * Композиционный доступ к [AuraImeTracker] для текущего View.
 * Захватывает трекер (acquire) на время жизни композиции и отпускает (release) при выходе из неё.
 */
@Composable
fun rememberAuraImeTracker(): AuraImeTracker {
    val view = LocalView.current
    // Keyed on the view, so a new View gets its own tracker.
    val tracker = remember(view) { AuraImeTracker.of(view) }
    DisposableEffect(tracker) {
        // Each composition holds one acquire, paired with the release in onDispose.
        tracker.acquire()
        onDispose { tracker.release() }
    }
    return tracker
}

/**
 * Высота подъёма нижнего блока над клавиатурой (за вычетом навигационной панели).
 * Пока IME анимируется или открыт, подъём берётся из [AuraImeTracker.imePx]; если IME закрыт,
 * но трекер видит ненулевой [AuraImeTracker.framePx], используется анимированный запасной подъём.
 */
@Composable
fun rememberKeyboardLiftState(): State<Dp> {
    val tracker = rememberAuraImeTracker()
    val density = LocalDensity.current
    val navBars = WindowInsets.navigationBars
    var useFrameFallback by remember { mutableStateOf(false) }

    // Запасной режим включается, только если через 64 мс после изменения IME по-прежнему
    // не анимируется и не открыт, а высота кадра положительна.
    LaunchedEffect(tracker) {
        snapshotFlow { Triple(tracker.framePx, tracker.imePx, tracker.animating) }
            .collectLatest { (framePx, imePx, animating) ->
                if (animating || imePx > 0 || framePx <= 0) {
                    useFrameFallback = false
                    return@collectLatest
                }
                delay(64L)
                // Re-read the tracker after the delay, since the collected values may be stale;
                // collectLatest cancels the delay whenever the triple changes.
                useFrameFallback = !tracker.animating && tracker.imePx == 0 && tracker.framePx > 0
            }
    }

    val fallback = remember { Animatable(0f) }
    LaunchedEffect(tracker, density) {
        snapshotFlow {
            // -1 marks the fallback as off, separate from a real target of 0.
            if (useFrameFallback) {
                (tracker.framePx - navBars.getBottom(density)).coerceAtLeast(0)
            } else {
                -1
            }
        }.collectLatest { target ->
            if (target < 0) {
                // Snap rather than animate so that the next fallback lift starts from zero.
                fallback.snapTo(0f)
            } else {
                fallback.animateTo(
                    target.toFloat(),
                    tween(durationMillis = 160, easing = FastOutSlowInEasing),
                )
            }
        }
    }

    return remember(tracker, density) {
        derivedStateOf {
            val navBottom = navBars.getBottom(density)
            // The IME path wins while animating, even when imePx is still 0.
            val liftPx = if (tracker.animating || tracker.imePx > 0) {
                (tracker.imePx - navBottom).coerceAtLeast(0)
            } else if (useFrameFallback) {
                // Rounded to whole pixels before the toDp conversion.
                fallback.value.roundToInt()
            } else {
                0
            }
            with(density) { liftPx.toDp() }
        }
    }
}
