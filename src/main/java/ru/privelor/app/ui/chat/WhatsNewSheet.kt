/*
 * Shows a full-screen release-notes sheet that can first play a version-number reveal and then
 * shows a card of highlights from a WhatsNewPayload. Twelve Animatables hold every visual value:
 * one LaunchedEffect(Unit) coroutine drives them in sequence, and the layout reads them in
 * graphicsLayer blocks or uses them to decide whether the reel and the card are composed at all.
 * Two flags are shared: dismissReady turns on taps, and requestClose sets closeRequested. Setting
 * closeRequested restarts the second effect, which fades the whole sheet out and only then calls
 * onClose. Blank payload texts fall back to this file's constants or fixed strings.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privelor.app.R

/**
 * Top and bottom stops of the backdrop gradient; a darker middle stop is inserted at 45% where the
 * brush is built.
 */
private val WhatsNewSplashTop = Color(0xFF050508)
private val WhatsNewSplashBottom = Color(0xFF000000)

const val AuraWhatsNewRevealId = "3.reveal21"
/**
 * Shown as the old version when catalog.fromVersion is blank.
 */
const val AuraWhatsNewFromVersion = "2.3.15"
/**
 * Shown as the new version when catalog.version is blank.
 */
const val AuraWhatsNewToVersion = "3"

val AuraWhatsNewItems = listOf(
    "Вход только по приглашению - новые люди заходят по ссылке от друга.",
    "Голосовые звонки с шумодавом, видео и звонок в фоне на телефоне.",
    "Пуши приходят даже когда приложение полностью закрыто. Тап открывает нужный чат.",
    "Опросы, черновики, галочки в списке чатов и общие медиа.",
)

/**
 * Full-screen "what's new" sheet.
 * With [whatsNewSplash] it first plays the old version -> new version reveal, then shows the card.
 * Once dismissal is allowed, a tap on the backdrop or on the button fades the sheet out and calls [onClose].
 */
@Composable
fun WhatsNewSheet(
    catalog: WhatsNewPayload,
    accent: Color,
    textColor: Color,
    muted: Color,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    interfaceEffectsEnabled: Boolean = true,
    whatsNewSplash: Boolean = false,
) {
    // Alpha of the whole sheet, backdrop included; it starts at 0, so nothing is visible until one
    // of the effects raises it.
    val canvasA = remember { Animatable(0f) }
    val brand = remember { Animatable(0f) }
    // Vertical offset of the old version as a fraction of the 110 dp stack; 0.5 starts it about 55
    // dp below centre, because positive translationY moves it down.
    val oldA = remember { Animatable(0.5f) }
    // Alpha of the old version text.
    val oldO = remember { Animatable(0f) }
    // Offset fraction of the new version; 1.15 puts it about 126 dp down, past the stack's clipped
    // edge, so it rises into view.
    val newA = remember { Animatable(1.15f) }
    val newO = remember { Animatable(0f) }
    // Scale of the new version; it starts slightly small so it can grow and then bounce back to 1.
    val newS = remember { Animatable(0.92f) }
    val label = remember { Animatable(0f) }
    // Alpha of the whole reel column; it starts at 1 and the reel is dropped from composition once
    // it falls to 0.02 or below.
    val content = remember { Animatable(1f) }
    // Card alpha, scale and vertical offset; cardY is in raw pixels, because it feeds translationY
    // directly.
    val cardO = remember { Animatable(0f) }
    val cardS = remember { Animatable(0.94f) }
    val cardY = remember { Animatable(18f) }
    // dismissReady turns on both tap targets; closeRequested flips at most once and triggers the
    // exit fade.
    val dismissReady = remember { mutableStateOf(false) }
    val closeRequested = remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val easeDefault = remember { CubicBezierEasing(0.22f, 1f, 0.36f, 1f) }
    val easeOut = remember { CubicBezierEasing(0.4f, 0f, 0.2f, 1f) }
    val neonGlow = remember {
        TextStyle(shadow = Shadow(color = Color(0x887C5CFF), blurRadius = 24f))
    }
    val cardShape = RoundedCornerShape(24.dp)
    val rowShape = RoundedCornerShape(16.dp)
    val bg = Brush.verticalGradient(
        0f to WhatsNewSplashTop,
        0.45f to Color(0xFF080810),
        1f to WhatsNewSplashBottom,
    )
    // Keyed on closeRequested, so the effect restarts when the flag flips; the first run sees
    // false and returns at once.
    LaunchedEffect(closeRequested.value) {
        if (!closeRequested.value) return@LaunchedEffect
        // onClose runs only after the 360 ms fade finishes; if the sheet leaves composition
        // mid-fade, the coroutine is cancelled and onClose is not called.
        canvasA.animateTo(0f, tween(360, easing = easeOut))
        onClose()
    }
    // Runs once on entry; whatsNewSplash and interfaceEffectsEnabled are read only at that moment,
    // so later changes do not restart the sequence.
    LaunchedEffect(Unit) {
        // Without the splash, every value jumps to its end state: reel hidden, card fully shown
        // and dismissal allowed at once.
        if (!whatsNewSplash) {
            canvasA.snapTo(1f)
            content.snapTo(0f)
            cardO.snapTo(1f)
            cardS.snapTo(1f)
            cardY.snapTo(0f)
            dismissReady.value = true
            return@LaunchedEffect
        }
        // With effects off, every step runs at 85% of its base length, e.g. 280 ms becomes 238 ms;
        // a base of 80 would give 68 and is raised to 70.
        val timing = if (interfaceEffectsEnabled) 1f else 0.85f
        // Scaled duration in ms, never shorter than 70 ms.
        fun ms(base: Int) = (base * timing).toInt().coerceAtLeast(70)
        // Awaited, so the reveal starts only once the backdrop is fully opaque.
        canvasA.animateTo(1f, tween(ms(280), easing = easeDefault))
        // Launched children run alongside the awaited steps below and belong to the effect's
        // scope, so leaving composition cancels them all.
        launch { animateBrand(brand, easeDefault, timing) }
        launch { animateFromA(oldO, easeDefault, timing) }
        // Awaited 420 ms rise of the old version to centre, followed by a 520 ms hold before it is
        // swapped out.
        oldA.animateTo(0f, tween(ms(420), easing = easeDefault))
        delay(ms(520).toLong())
        // The old version exits upward and fades while the new one fades in, slides up and
        // overshoots to 1.08 scale.
        launch { animateFromY(oldA, easeOut, timing) }
        launch { animateFromAOut(oldO, easeOut, timing) }
        launch { animateToA(newO, easeDefault, timing) }
        launch { ScalePulseAnimation(newS, easeDefault, timing) }
        // Awaited rise of the new version from 1.15 stack heights below to centre.
        newA.animateTo(0f, tween(ms(520), easing = easeDefault))
        launch { ScaleSettleAnimation(newS, easeDefault, timing) }
        launch { TaglineFadeInAnimation(label, easeDefault, timing) }
        delay(ms(200).toLong())
        // Starting a new animateTo on an Animatable cancels the one in flight, so this spring
        // replaces the 520 ms tween from above after about 200 ms and settles newS at 1 with a
        // bounce.
        newS.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
        // Holds the settled number for 1100 ms (935 ms with effects off) before taps are allowed.
        delay(ms(1100).toLong())
        // Set before the card appears, so from here a backdrop tap can close the sheet while the
        // card is still fading in.
        dismissReady.value = true
        // The reel fade-out and, 120 ms later, the card entrance overlap instead of running one
        // after the other.
        launch { ReelFadeOutAnimation(content, easeOut, timing) }
        delay(ms(120).toLong())
        launch { animateCardA(cardO, easeDefault, timing) }
        launch { animateCardY(cardY, easeDefault, timing) }
        // The card's scale settles on a spring from 0.94 to 1, whose length does not depend on
        // timing.
        cardS.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 400f))
    }
    // Shared by the backdrop and the button; it ignores taps before dismissReady and any repeat
    // tap after the first request.
    fun requestClose() {
        if (closeRequested.value || !dismissReady.value) return
        closeRequested.value = true
    }
    // graphicsLayer comes before background and clickable, so canvasA fades the gradient and every
    // child together; indication = null draws no ripple on the backdrop.
    Box(
        modifier
            .fillMaxSize()
            .graphicsLayer { alpha = canvasA.value }
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = dismissReady.value && !closeRequested.value,
                onClick = ::requestClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A fixed 340 dp radial glow in the accent colour behind the reel and card; it is not
        // animated and fades only with canvasA.
        Box(
            Modifier
                .size(340.dp)
                .background(
                    brush = Brush.radialGradient(
                        listOf(accent.copy(alpha = 0.16f), Color.Transparent),
                    ),
                    shape = CircleShape,
                ),
        )
        // Below the threshold the reel is not composed at all; in the no-splash path content is
        // snapped to 0, so the reel disappears after the first frame.
        if (content.value > 0.02f) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .graphicsLayer { alpha = content.value },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "AURA",
                    Modifier
                        .padding(bottom = 12.dp)
                        .graphicsLayer { alpha = brand.value },
                    color = textColor.copy(alpha = 0.9f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                )
                // The 6 dp rounded clip at 110 dp height hides a version while it sits outside the
                // stack, which makes both numbers appear to slide through a window.
                Box(
                    Modifier
                        .height(110.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Converts the stack height to pixels so the offset fractions become
                    // translations; at density 3 it is 330 px, and newA at 1.15 gives about 380
                    // px.
                    val stackPx = with(LocalDensity.current) { 110.dp.toPx() }
                    Text(
                        text = if (catalog.fromVersion.isNotBlank()) catalog.fromVersion else AuraWhatsNewFromVersion,
                        Modifier.graphicsLayer {
                            translationY = oldA.value * stackPx
                            alpha = oldO.value
                        },
                        color = textColor,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-1).sp,
                        style = neonGlow,
                    )
                    Text(
                        text = if (catalog.version.isNotBlank()) catalog.version else AuraWhatsNewToVersion,
                        Modifier.graphicsLayer {
                            translationY = newA.value * stackPx
                            alpha = newO.value
                            scaleX = newS.value
                            scaleY = newS.value
                        },
                        color = textColor,
                        fontSize = 78.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-2).sp,
                        style = neonGlow,
                    )
                }
                // A case-insensitive substring match on the title chooses between the two fixed
                // tag lines; any other title gets the second one.
                Text(
                    text = if (catalog.title.contains("исправл", ignoreCase = true)) {
                        "Исправления"
                    } else {
                        "Крупное обновление"
                    },
                    Modifier
                        .padding(top = 12.dp)
                        .graphicsLayer { alpha = label.value },
                    color = Color(0xFFC9CDFF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The card is not composed while cardO is at or below 0.01, so it takes no space or taps
        // during the reel.
        if (cardO.value <= 0.01f) return@Box
        // Read during composition, so the button's enabled state recomposes whenever either flag
        // changes.
        val cardClickable = dismissReady.value && !closeRequested.value
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .graphicsLayer {
                    alpha = cardO.value
                    scaleX = cardS.value
                    scaleY = cardS.value
                    // Because graphicsLayer precedes shadow, clip, border and backgrounds, the
                    // alpha, scale and 18 px offset move all of them as one unit.
                    translationY = cardY.value
                }
                .shadow(28.dp, cardShape, ambientColor = Color.Black, spotColor = Color.Black)
                .clip(cardShape)
                .border(1.dp, Color.White.copy(alpha = 0.08f), cardShape)
                .background(Color(0xFF0B0C11))
                .background(
                    Brush.verticalGradient(
                        0f to accent.copy(alpha = 0.1f),
                        0.38f to Color.Transparent,
                    ),
                )
                // Consumes taps on the card so they don't reach the backdrop.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            contentAlignment = Alignment.TopStart,
        ) {
            // The card is capped at 620 dp, and the highlights column below uses weight with fill
            // = false, so it shrinks and scrolls on overflow while the header and button stay
            // visible.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The 88 dp end padding keeps the title clear of the version pill, which is drawn
                // over the card's top-right corner.
                Row(
                    Modifier.padding(start = 18.dp, top = 18.dp, end = 88.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(Color(0xFF5865F2)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painterResource(R.drawable.ic_launcher_foreground),
                            contentDescription = null,
                            Modifier.size(36.dp),
                        )
                    }
                    // The title and subtitle fall back to fixed texts when the payload leaves them
                    // blank.
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            if (catalog.title.isBlank()) "Что изменилось" else catalog.title,
                            color = textColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            if (catalog.subtitle.isBlank()) "Коротко о главном в Aura" else catalog.subtitle,
                            color = muted.copy(alpha = 0.88f),
                            fontSize = 13.sp,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // One row per highlight, in payload order; an empty list leaves only the
                    // footnote in the scroll area.
                    catalog.highlights.forEach { highlight ->
                        Row(
                            Modifier
                                .padding(horizontal = 12.dp, vertical = 3.dp)
                                .fillMaxWidth()
                                .clip(rowShape)
                                .background(Color(0xFF12131A))
                                .border(1.dp, Color.White.copy(alpha = 0.045f), rowShape)
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(
                                Modifier
                                    .padding(top = 1.dp)
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(accent.copy(alpha = 0.18f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A solid 7 dp accent dot centred in an 18 dp faint accent circle
                                // serves as the bullet.
                                Box(Modifier.size(7.dp).clip(CircleShape).background(accent))
                            }
                            Text(
                                highlight,
                                color = textColor.copy(alpha = 0.94f),
                                fontSize = 14.5.sp,
                                lineHeight = 20.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Полный список можно посмотреть в настройках → \"Что нового\".",
                        Modifier.padding(horizontal = 18.dp),
                        color = muted.copy(alpha = 0.82f),
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The button calls the same requestClose as the backdrop; cardClickable disables
                // it until dismissal is allowed and after a close is requested.
                Text(
                    "Понятно",
                    Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color(0xFF4450D6), Color(0xFF5865F2)),
                            ),
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = cardClickable,
                            onClick = ::requestClose,
                        )
                        .padding(vertical = 13.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            // Declared last in the Box, so it draws on top of the column; versionLabel is shown as
            // given, without the blank fallback the other payload texts get.
            Text(
                catalog.versionLabel,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 14.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(accent.copy(alpha = 0.16f))
                    .border(1.dp, accent.copy(alpha = 0.32f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color(0xFFD7DBFF),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp,
            )
        }
    }
}
