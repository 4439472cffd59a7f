/*
 * Shows a full-screen update prompt while update info is present or a download is running, and
 * reports the user's choice back through the callbacks. AppUpdateHost turns its inputs into
 * several animated values: a card reveal keyed on version code and download state, a blackout that
 * fades the card to black while downloading, and a progress ring that fades in after the blackout.
 * The action row is built from UpdateActionButton and is hidden during a download, while
 * DownloadRing draws the clamped progress as an arc with a percentage. The caller owns all state;
 * this code only reads its parameters and invokes callbacks.
 */
package ru.privelor.app.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.privelor.app.data.AppUpdateInfo

/**
 * Palette shared by the host, the ring and the buttons; the gradient's third stop is written
 * inline below.
 */
private val BgTop = Color(0xFF07070A)
private val BgBottom = Color(0xFF030304)
private val Accent = Color(0xFF8B6CFF)
private val AccentSoft = Color(0xFFB7A4FF)
private val Muted = Color(0xFF8E8A98)
private val Card = Color(0xFF0E0E12)

@Composable
fun AppUpdateHost(
    info: AppUpdateInfo?,
    downloading: Boolean,
    progress: Float,
    statusText: String?,
    needsInstallPermission: Boolean,
    onLater: () -> Unit,
    onInstall: () -> Unit,
    onGrantInstallPermission: () -> Unit,
) {
    // A download with null info still keeps the screen up, showing no version chip and the
    // fallback changelog text.
    val visible = info != null || downloading

    // Slide offsets are fractions of the content height: on an 800 px tall screen it enters from
    // 80 px below (800/10) and leaves about 57 px down (800/14).
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(420, easing = FastOutSlowInEasing)) +
            slideInVertically(tween(480, easing = FastOutSlowInEasing)) { it / 10 },
        exit = fadeOut(tween(260)) + slideOutVertically(tween(280)) { it / 14 },
    ) {
        // Keyed on version code and download state, so a new version or a toggled download gives a
        // fresh false state, and the effect flips it back to true after 40 ms. That target change
        // makes the alpha and scale animations below run the reveal again.
        val revealed = remember(info?.versionCode, downloading) { mutableStateOf(false) }
        LaunchedEffect(info?.versionCode, downloading) {
            revealed.value = false
            delay(40)
            revealed.value = true
        }
        // Alpha runs 0 to 1 over 520 ms and scale runs 0.96 to 1 over 560 ms, so the card grows
        // slightly while fading in.
        val cardAlpha by animateFloatAsState(
            if (revealed.value) 1f else 0f,
            tween(520, easing = FastOutSlowInEasing),
            label = "update-alpha",
        )
        val cardScale by animateFloatAsState(
            if (revealed.value) 1f else 0.96f,
            tween(560, easing = FastOutSlowInEasing),
            label = "update-scale",
        )

        // Blackout is used twice: the card's alpha is multiplied by (1 - blackout) and the black
        // overlay takes blackout as its alpha. Partway through, at 0.25, the card shows at 0.75
        // over an overlay at 0.25, so the card dissolves into black over 1100 ms.
        val blackoutTarget = if (downloading) 1f else 0f
        val blackout by animateFloatAsState(
            blackoutTarget,
            tween(1100, easing = FastOutSlowInEasing),
            label = "update-blackout",
        )

        // Clamped so a caller value such as 1.3 or -0.2 never animates the ring past full or below
        // empty; DownloadRing clamps again for its own input.
        val safeProgress = progress.coerceIn(0f, 1f)
        val ringProgress by animateFloatAsState(
            safeProgress,
            tween(420, easing = FastOutSlowInEasing),
            label = "update-ring",
        )
        // The effect hides the ring on every change of downloading and shows it only after 1200
        // ms, just after the 1100 ms blackout, so the ring appears on an already black screen. If
        // downloading turns false before then, the effect is cancelled and the ring never appears.
        val ringVisible = remember { mutableStateOf(false) }
        LaunchedEffect(downloading) {
            ringVisible.value = false
            if (downloading) {
                delay(1200)
                ringVisible.value = true
            }
        }
        val ringAlpha by animateFloatAsState(
            if (ringVisible.value) 1f else 0f,
            tween(520, easing = FastOutSlowInEasing),
            label = "update-ring-alpha",
        )

        // Interaction source for the backdrop's no-op click handler.
        val bgSource = remember { MutableInteractionSource() }

        // Children are drawn in order: the card column, then the black overlay, then the ring on
        // top. The clickable with an empty handler and no indication consumes taps, so they do not
        // reach content beneath this full-screen layer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(BgTop, BgBottom, Color(0xFF08080C)),
                    ),
                )
                .clickable(
                    interactionSource = bgSource,
                    indication = null,
                    onClick = {},
                ),
        ) {
            // Scale and alpha sit on the whole column, so the header, card and buttons reveal and
            // black out together.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .scale(cardScale)
                    .alpha(cardAlpha * (1f - blackout)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(36.dp))
                Text(
                    text = "ОБНОВЛЕНИЕ",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                // The 999 dp corner radius exceeds the chip's height, which turns the chip into a
                // pill.
                if (info != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Accent.copy(alpha = 0.16f))
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) {
                        Text(
                            text = "Версия ${info.versionName}",
                            color = AccentSoft,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(28.dp))

                // weight(1f) gives the card all the height left between the header and the button
                // row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Card)
                        .padding(20.dp),
                ) {
                    Text(
                        text = "Что нового",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Null info, a null changelog and a whitespace-only changelog all end up blank
                    // here and show the fallback sentence.
                    val changelog = info?.changelog?.trim().orEmpty()
                    // The inner weight plus verticalScroll lets a long changelog scroll inside the
                    // card, while the permission hint and status text below stay in view.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = true)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text(
                            text = if (changelog.isBlank()) "Улучшения стабильности и интерфейса." else changelog,
                            color = Muted,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                        )
                    }

                    // The hint and the primary button label both follow needsInstallPermission, so
                    // they always agree.
                    if (needsInstallPermission) {
                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = "Чтобы установить обновление, один раз разреши установку из Aura.",
                            color = AccentSoft.copy(alpha = 0.9f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }

                    // Status text is shown only when it is non-blank and no download is running;
                    // the null check also lets statusText be passed as a String.
                    if (!statusText.isNullOrBlank() && !downloading) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = statusText,
                            color = Color(0xFFFF8A80),
                            fontSize = 13.sp,
                        )
                    }
                }

                // During a download the buttons are removed and replaced by a spacer that keeps
                // the bottom gap.
                if (!downloading) {
                    Spacer(Modifier.height(18.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 18.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When info.force is true there is no way to defer, and the single install
                        // button fills the row through its weight; with null info the later button
                        // is still offered.
                        if (info == null || !info.force) {
                            UpdateActionButton(
                                label = "Позже",
                                primary = false,
                                modifier = Modifier.weight(1f),
                                onClick = onLater,
                            )
                        }
                        // One button serves both steps: it asks for the install permission first
                        // and calls onInstall once that is no longer needed.
                        UpdateActionButton(
                            label = if (needsInstallPermission) "Разрешить" else "Установить",
                            primary = true,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                if (needsInstallPermission) onGrantInstallPermission() else onInstall()
                            },
                        )
                    }
                } else {
                    Spacer(Modifier.height(24.dp))
                }
            }

            // At blackout 0 this overlay is fully transparent, so it covers nothing until a
            // download starts.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(blackout)
                    .background(Color.Black),
            )

            // Once the fade-out is nearly done, the ring is no longer composed at all.
            if (ringAlpha > 0.01f) {
                DownloadRing(
                    progress = ringProgress,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .alpha(ringAlpha),
                )
            }
        }
    }
}

/**
 * Draws a 196 dp ring: a faint full-circle track, an accent arc for progress starting at the top,
 * and the whole percentage in the middle.
 */
@Composable
private fun DownloadRing(progress: Float, modifier: Modifier = Modifier) {
    val clamped = progress.coerceIn(0f, 1f)
    // Truncates rather than rounds: 0.999 shows 99%, and only exactly 1 shows 100%.
    val percent = (clamped * 100f).toInt().coerceIn(0, 100)
    Box(
        modifier = modifier.size(196.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The arc is inset by half the stroke so the stroke stays inside the box. With 9 dp,
            // it is drawn 187 dp wide at an offset of 4.5 dp.
            val stroke = 9.dp.toPx()
            val half = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The track is a full 360° circle, so the accent arc always has a faint background to
            // run over.
            drawArc(
                color = Color.White.copy(alpha = 0.08f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(half, half),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // At progress of 0.001 or less only the track is drawn. Otherwise the sweep grows
            // clockwise from the top, for example 0.25 gives 90°.
            if (clamped > 0.001f) {
                drawArc(
                    color = Accent,
                    startAngle = -90f,
                    sweepAngle = 360f * clamped,
                    useCenter = false,
                    topLeft = Offset(half, half),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        Text(
            text = "$percent%",
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Fixed 52 dp tall button with no ripple because indication is null. Primary buttons get the
 * accent fill and a heavier font, while others get a faint white fill.
 */
@Composable
private fun UpdateActionButton(
    label: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Each button remembers its own interaction source, so the two buttons in a row do not share
    // one.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(shape)
            .background(if (primary) Accent else Color.White.copy(alpha = 0.08f))
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
