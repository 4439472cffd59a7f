/*
 * Draws a floating bar for the voice message being listened to, with a play/pause button, an
 * author-and-time header, a speed button, a close button and a progress strip along the bottom
 * edge. All shown values come from a VoiceListenController, and taps go back to it through toggle,
 * chooseSpeed and dismiss. A single appear fraction drives showing and hiding: it either slides
 * and fades the bar or, in collapse mode, grows its measured height. The speed menu lives in its
 * own Dialog window placed from the speed button's window coordinates. It stays mounted after a
 * close request until its fade-out calls onHidden.
 */
package ru.privelor.app.ui.telegram

import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlin.math.abs
import ru.privelor.app.ui.chat.LocalVoiceListenMeta
import ru.privelor.app.ui.chat.VoiceListenController
import ru.privelor.app.ui.chat.VoiceSpeedChoices
import ru.privelor.app.ui.chat.voiceSentLabel
import ru.privelor.app.ui.chat.voiceSpeedText

private val ListenAccent = TelegramColors.Blue
/**
 * Grey used only for the sent-time part of the header.
 */
private val ListenTime = Color(0xFF7A7A7A)

@Composable
fun TelegramVoiceListenBar(
    controller: VoiceListenController,
    modifier: Modifier = Modifier,
    horizontalInset: Dp = 8.dp,
    // When true, the bar is revealed by growing its height instead of sliding in.
    collapse: Boolean = false,
) {
    // Read on every recomposition, and it drives both the appear animation and the forced close of
    // the speed menu below.
    val visible = controller.visible
    // Moves between 0 and 1 over 160 ms whenever visible flips.
    val appear by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(160, easing = FastOutSlowInEasing),
        label = "voiceListenBar",
    )
    // Keeps the bar composed while it fades out and drops it only near zero. Once this return is
    // taken, the states remembered below leave composition, so the next show starts with the menu
    // closed.
    if (!visible && appear < 0.02f) return

    // Меню скорости и экранный якорь кнопки скорости.
    val speedMenuRequest = remember { mutableStateOf(false) }
    // The request is kept as a State object as well as a delegated var, so the pointer handler can
    // change it outside this composable.
    var showSpeedMenu by speedMenuRequest
    // Whether the menu dialog is in composition. It is passed as a State object to
    // speedMenuAppearEffect and cleared only by the dialog's onHidden.
    val speedMenuMountedState = remember { mutableStateOf(false) }
    var speedMenuMounted by speedMenuMountedState
    // Top-left of the speed button in window pixels, refreshed on every layout pass and used to
    // place the menu.
    var speedAnchorWindow by remember { mutableStateOf(IntOffset.Zero) }
    var speedAnchorSize by remember { mutableStateOf(IntSize.Zero) }
    // Hiding the bar withdraws the menu request in the same composition, so an open menu fades out
    // with it.
    if (!visible) showSpeedMenu = false
    // Keyed on the request, so the effect restarts on every change but only does work when a show
    // is requested.
    LaunchedEffect(showSpeedMenu) {
        if (showSpeedMenu) {
            speedMenuAppearEffect(speedMenuMountedState)
        }
    }

    Box(
        modifier = modifier
            .padding(horizontal = horizontalInset, vertical = 0.dp)
            .then(if (collapse) Modifier.padding(top = 8.dp) else Modifier)
            .graphicsLayer {
                alpha = appear
                // The bar slides down from above its slot. For example, with a height of 48 px and
                // appear at 0.5, it sits 24 px up and is half transparent.
                if (!collapse) translationY = (appear - 1f) * size.height
            }
            .then(
                if (collapse) Modifier.clipToBounds().layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // In collapse mode the reported height shrinks instead. For example, a 56 px
                    // bar at appear 0.5 reports 28 px and is placed at −28 px. Only its lower half
                    // shows, because clipToBounds cuts the rest.
                    val visibleHeight = (placeable.height * appear).toInt().coerceAtLeast(0)
                    layout(placeable.width, visibleHeight) {
                        placeable.place(0, visibleHeight - placeable.height)
                    }
                } else Modifier
            ),
    ) {
        // One shape shared by the shadow and the clip, so the shadow follows the rounded corners.
        val barShape = RoundedCornerShape(20.dp)
        // The chat's meta of the playing message comes first, then what the controller was handed;
        // a blank author falls back to a fixed title.
        val meta = LocalVoiceListenMeta.current
        val author = meta.author.ifBlank { controller.author }.ifBlank { "Голосовое" }
        // The meta's send time is formatted first, and the controller's ready label is used only
        // when that comes out blank.
        val sent = voiceSentLabel(meta.sentAt).ifBlank { controller.sentLabel }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(6.dp, barShape, clip = false)
                .clip(barShape)
                .background(TelegramColors.Surface),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(start = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val playing = controller.playing
                ListenPlayButton(playing = playing, onClick = controller::toggle)

                // The author is drawn in white, and the time follows in grey only when a label
                // exists.
                val headerLine = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color.White)) { append(author) }
                    if (sent.isNotBlank()) {
                        withStyle(SpanStyle(color = ListenTime)) {
                            // A label with a comma is joined as ", label"; any other label is
                            // prefixed with " в ". For example, "12:30" becomes "author в 12:30".
                            append(if (sent.contains(",")) ", $sent" else " в $sent")
                        }
                    }
                }
                // weight(1f) gives the header only the width left after the fixed-size buttons. A
                // long name is therefore cut to one line with an ellipsis rather than pushing the
                // buttons out.
                Text(
                    headerLine,
                    modifier = Modifier.weight(1f).padding(start = 2.dp, end = 14.dp),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 20.sp,
                )

                // Кнопка скорости с бордером; меню рисуется в собственном
                // Dialog-окне, привязанном к положению кнопки.
                Box(Modifier.onGloballyPositioned { coords ->
                    val p = coords.positionInWindow()
                    // Fractional window coordinates are truncated to whole pixels.
                    speedAnchorWindow = IntOffset(p.x.toInt(), p.y.toInt())
                    speedAnchorSize = coords.size
                }) {
                    // Shows the same speed text as the menu, but with every 'x' turned to 'X'.
                    Text(
                        voiceSpeedText(controller.speed).replace('x', 'X'),
                        color = ListenAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .border(1.dp, ListenAccent, RoundedCornerShape(6.dp))
                            // A tap steps the speed, a long press opens the menu of speeds.
                            .pointerInput(controller, remember(controller) { speedMenuPointerHandler(speedMenuRequest, controller) })
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                    // The dialog stays composed after showSpeedMenu turns false, so its close
                    // animation can play, and it leaves only through onHidden. Picking a speed
                    // applies it and then requests the close.
                    if (speedMenuMounted) SpeedMenuDialog(
                        anchor = speedAnchorWindow,
                        anchorSize = speedAnchorSize,
                        openRequest = showSpeedMenu,
                        current = controller.speed,
                        onDismiss = { showSpeedMenu = false },
                        onHidden = { speedMenuMounted = false },
                        onPick = { controller.chooseSpeed(it); showSpeedMenu = false },
                    )
                }
                Spacer(Modifier.width(10.dp))

                // Close — dismisses completely (no pause-only toggle).
                val closeInteraction = remember { MutableInteractionSource() }
                // A 32 dp circular tap target with no ripple. It calls dismiss directly instead of
                // pausing.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable(interactionSource = closeInteraction, indication = null, onClick = controller::dismiss),
                    contentAlignment = Alignment.Center,
                ) { ListenCloseMark() }
            }

            // Progress strip: a 2dp line at the bar's bottom edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(2.dp)
                    .drawBehind {
                        // The value is clamped so that out-of-range progress cannot overdraw the
                        // strip. For example, a 300 px strip at 0.25 fills 75 px from the left,
                        // and nothing is drawn at zero.
                        val frac = controller.progress.coerceIn(0f, 1f)
                        if (frac > 0f) {
                            drawRect(ListenAccent, size = Size(size.width * frac, size.height))
                        }
                    },
            )
        }
    }
}

/**
 * A 36 dp tap target without an indication. It shows a pause glyph while playing and a play
 * triangle otherwise.
 */
@Composable
private fun ListenPlayButton(playing: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(36.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (playing) {
            // Active state shows paired 3dp×14dp bars with 3dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(3.dp, 14.dp).background(ListenAccent, RoundedCornerShape(1.dp)))
                Box(Modifier.size(3.dp, 14.dp).background(ListenAccent, RoundedCornerShape(1.dp)))
            }
        } else {
            // The triangle is laid out in fractions of the 16 dp canvas. Its flat left edge sits
            // at 22 % of the width, running from 8 % to 92 % of the height, and its tip is at 92 %
            // of the width at mid-height.
            Canvas(Modifier.size(16.dp)) {
                val path = Path().apply {
                    moveTo(size.width * 0.22f, size.height * 0.08f)
                    lineTo(size.width * 0.92f, size.height * 0.50f)
                    lineTo(size.width * 0.22f, size.height * 0.92f)
                    close()
                }
                drawPath(path, ListenAccent)
            }
        }
    }
}

/**
 * A cross of two diagonals inset 2 px (raw pixels, not dp) from each corner, drawn with a 1.6 dp
 * round-capped stroke.
 */
@Composable
private fun ListenCloseMark() {
    Canvas(Modifier.size(14.dp)) {
        // The Stroke object only carries the width and cap into drawLine.
        val stroke = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
        val c = Color(0xFFD5DDE6)
        drawLine(c, Offset(2f, 2f), Offset(size.width - 2f, size.height - 2f), stroke.width, stroke.cap)
        drawLine(c, Offset(size.width - 2f, 2f), Offset(2f, size.height - 2f), stroke.width, stroke.cap)
    }
}

/**
 * Меню скорости в собственном Dialog-окне: затемнение фона, плавное появление
 * и масштабирование от правого верхнего угла; после затухания вызывается onHidden.
 */
@Composable
private fun SpeedMenuDialog(
    anchor: IntOffset,
    anchorSize: IntSize,
    openRequest: Boolean,
    current: Float,
    onDismiss: () -> Unit,
    onHidden: () -> Unit,
    onPick: (Float) -> Unit,
) {
    // Back press closes through onDismiss. Outside clicks are left to the full-window scrim Box,
    // and the platform width limit is off, so that Box can fill the window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The dialog window is reached through the parent of the dialog's content view. SideEffect
        // reapplies the window settings after every successful composition.
        val view = LocalView.current
        // Прозрачные системные панели и без платформенного затемнения.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // The platform dim is turned off because the scrim is drawn by the Box below with
                // an animated alpha.
                window.setDimAmount(0f)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = 0
                window.navigationBarColor = 0
                // The contrast-enforcement setters exist only from API 29, so older versions keep
                // their defaults.
                if (Build.VERSION.SDK_INT >= 29) {
                    window.isStatusBarContrastEnforced = false
                    window.isNavigationBarContrastEnforced = false
                }
            }
        }

        // Показ стартует на следующем кадре после монтирования окна.
        var shown by remember { mutableStateOf(false) }
        // If open were already true on the first composition, the animations below would start at
        // their targets and skip the fade-in. Waiting one frame makes them run from zero.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            shown = true
        }
        val open = openRequest && shown
        // Kept as a State object, not a delegated value, so speedMenuHideEffect can read its
        // current value.
        val scrim = animateFloatAsState(
            if (open) 0.38f else 0f,
            tween(180, easing = FastOutSlowInEasing),
            label = "speedScrim",
        )
        val menuAlpha = animateFloatAsState(
            if (open) 1f else 0f,
            tween(180, easing = FastOutSlowInEasing),
            label = "speedMenuAlpha",
        )
        // Scale runs 20 ms longer than the fades and is not watched by the hide effect.
        val menuScale by animateFloatAsState(
            if (open) 1f else 0.92f,
            tween(200, easing = FastOutSlowInEasing),
            label = "speedMenuScale",
        )
        // onHidden fires only after a close request and only once both the scrim and the alpha
        // have faded out. Reopening during the fade makes openRequest true again, which cancels
        // the call.
        LaunchedEffect(openRequest, scrim.value, menuAlpha.value) {
            // Because the animated values are keys, this effect relaunches on every frame of the
            // fade.
            speedMenuHideEffect(openRequest, onHidden, scrim, menuAlpha)
        }

        val density = LocalDensity.current
        // Must match the fixed 196 dp width of SpeedMenu, or the right edges will not line up.
        val menuWidthPx = with(density) { 196.dp.roundToPx() }
        val gapPx = with(density) { 8.dp.roundToPx() }
        // Правый край меню совпадает с правым краем кнопки, меню — под кнопкой.
        val leftPx = (anchor.x + anchorSize.width - menuWidthPx).coerceAtLeast(0)
        // The top is not clamped, so the menu opens 8 dp below the button even near the bottom of
        // the window.
        val topPx = anchor.y + anchorSize.height + gapPx
        // Fills the dialog window, draws the fading scrim and treats any tap that reaches it as a
        // dismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrim.value))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        ) {
            SpeedMenu(
                current = current,
                onPick = onPick,
                modifier = Modifier
                    .offset { IntOffset(leftPx, topPx) }
                    .graphicsLayer {
                        alpha = menuAlpha.value
                        scaleX = menuScale
                        scaleY = menuScale
                        // The scale is anchored at the top-right corner, the one nearest the speed
                        // button.
                        transformOrigin = TransformOrigin(1f, 0f)
                    },
            )
        }
    }
}

/**
 * Lists every entry of VoiceSpeedChoices in order. The column's empty click handler swallows taps
 * on padding, so they never reach the scrim's dismiss.
 */
@Composable
private fun SpeedMenu(current: Float, onPick: (Float) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .width(196.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(14.dp))
            .background(TelegramColors.Pill, RoundedCornerShape(14.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { /* поглощает тапы, чтобы они не закрывали окно */ })
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (choice in VoiceSpeedChoices) {
            // A tolerance of 0.05 instead of exact equality, so floating-point rounding in the
            // stored speed still marks the right row.
            val isSelected = abs(choice.speed - current) < 0.05f
            val rowInteraction = remember { MutableInteractionSource() }
            // The background comes after clickable and before padding, so the highlight covers the
            // whole padded row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = rowInteraction, indication = null) { onPick(choice.speed) } // selected row = accent-tinted background
                    .background(if (isSelected) TelegramColors.Blue.copy(alpha = 0.28f) else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 48 dp width keeps the labels aligned in one column whatever the speed
                // text's length.
                Text(voiceSpeedText(choice.speed), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
                Text(choice.label, color = Color.White, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
