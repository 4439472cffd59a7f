/*
 * Shows a timed intro screen that fades in a starfield backdrop, a glowing emblem whose ring draws
 * itself, a title, and then a welcome line and a continue button. One keyed effect runs the
 * entrance as a single coroutine. Plain delays space the stages, and launched children let stages
 * overlap. Ambient loops keep the stars, dust and glow moving the whole time. Tapping the button
 * sets a flag that restarts a second effect, which fades the whole screen out and only then calls
 * the caller's continue callback.
 */
package ru.privelor.app.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privelor.app.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Page colour, also used as the outer stop of the backdrop gradient so its edge blends into the
 * page.
 */
private val Bg = Color(0xFF010207)
/**
 * These three colours are the diagonal gradient stops of the emblem tile in AuraLogoDonut.
 */
private val LogoA = Color(0xFF30BDF8)
private val LogoB = Color(0xFF167EFF)
private val LogoC = Color(0xFF365CE8)
/**
 * Colour of the welcome line, slightly translucent against the dark page.
 */
private val Welcome = Color(0xD1C4E4F8)

/** Welcome screen. */
@Composable
fun IntroScreen(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Controls whether the bottom column exists at all, so the button cannot be tapped before the
    // entrance sequence sets this.
    var layersRevealed by remember { mutableStateOf(false) }
    // Set once by the button tap, which restarts the outro effect and disables the button against
    // repeat taps.
    var outroActive by remember { mutableStateOf(false) }

    // Starts at 1 and is only ever driven toward 0 by the outro, fading every layer together.
    val outroOpacity = remember { Animatable(1f) }
    val cosmosAlpha = remember { Animatable(0f) }
    val emblemGlowAlpha = remember { Animatable(0f) }
    val emblemOpacity = remember { Animatable(0f) }
    // The emblem starts slightly shrunk; the launched scale animation is started from this value.
    val emblemScale = remember { Animatable(0.92f) }
    val ringProgress = remember { Animatable(0f) }
    val titleAlpha = remember { Animatable(0f) }
    // The title's vertical offset is applied as translationY in pixels, not dp.
    val titleOffsetY = remember { Animatable(8f) }
    val welcomeAlpha = remember { Animatable(0f) }
    val continueAlpha = remember { Animatable(0f) }

    // One infinite transition drives three independent loops that never stop while the screen is
    // shown.
    val ambient = rememberInfiniteTransition(label = "amb")
    // Linear 0 to 1 over 14 s, restarting; it moves the dust specks and slowly shifts the star
    // twinkle pattern.
    val driftPhase by ambient.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                14000,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "drift",
    )
    // Linear 0 to 1 every 3.2 s; each full cycle is one twinkle period for every star.
    val starPhase by ambient.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "twinkle",
    )
    // Reverses between 0.97 and 1.04 every 4.2 s, so the glow behind the emblem pulses.
    val breathScale by ambient.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                4200,
                easing = FastOutSlowInEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )

    // Keyed on Unit, so it runs once per composition entry. The delays accumulate, but launched
    // children do not block. Cosmos starts at about 120 ms and the emblem at about 320 ms. The
    // ring starts at about 1070 ms and, because it is awaited inline, holds the sequence for its
    // 1400 ms. The title starts at about 2720 ms, the reveal and welcome at about 3120 ms, and the
    // button at about 3200 ms.
    LaunchedEffect(Unit) {
        delay(120L)
        launch { animateScene(cosmosAlpha) }

        delay(200L)
        launch { animateGlowAlpha(emblemGlowAlpha) }
        launch { animateLogoAlpha(emblemOpacity) }
        launch { animateLogoScale(emblemScale) }

        delay(750L)
        // Awaited directly rather than launched, so everything after it waits until the ring is
        // complete.
        ringProgress.animateTo(1f, animationSpec = tween(1400, easing = FastOutSlowInEasing))

        delay(250L)
        launch { animateTitleAlpha(titleAlpha) }
        launch { animateTitleY(titleOffsetY) }

        delay(400L)
        // Composes the bottom column just before its fade-ins start, so it appears at zero alpha.
        layersRevealed = true

        launch { animateWelcomeAlpha(welcomeAlpha) }
        delay(80L)
        launch { animateCtaAlpha(continueAlpha) }
    }

    // Restarts whenever outroActive changes. On the initial false it returns immediately, and
    // after a tap it fades for 380 ms before handing off.
    LaunchedEffect(outroActive) {
        if (!outroActive) return@LaunchedEffect
        outroOpacity.animateTo(0f, tween(380))
        // Called only after the fade completes, so navigation never cuts off a half-faded screen.
        onContinue()
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = outroOpacity.value }
            .background(Bg),
    ) {
        // Clamped to at least 1 px so the gradient radii and positions never collapse to zero on
        // an empty layout.
        val canvasWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val canvasHeight = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val centerX = canvasWidth * 0.5f
        // The focal point sits at 42% of the height, above centre, roughly where the emblem is
        // lifted by its bottom padding.
        val centerY = canvasHeight * 0.42f

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .alpha(cosmosAlpha.value),
        ) {
            // The base backdrop radiates from the focal point, and its radius of 0.95 of the
            // shorter side reaches the corners of a typical portrait screen.
            drawRect(
                brush = Brush.radialGradient(
                    listOf(Color(0xFF0A1528), Color(0xFF050910), Bg),
                    center = Offset(centerX, centerY),
                    radius = size.minDimension * 0.95f,
                ),
            )
            // The brush and circle share one centre and radius, so the gradient fades to
            // transparent exactly at the circle's edge; the two off-centre nebulae below do the
            // same.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0x281C94FF), Color.Transparent),
                    center = Offset(centerX, centerY),
                    radius = size.minDimension * 0.55f,
                ),
                radius = size.minDimension * 0.55f,
                center = Offset(centerX, centerY),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0x188B72FF), Color.Transparent),
                    center = Offset(size.width * 0.18f, size.height * 0.22f),
                    radius = size.minDimension * 0.4f,
                ),
                radius = size.minDimension * 0.4f,
                center = Offset(size.width * 0.18f, size.height * 0.22f),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0x14075BE8), Color.Transparent),
                    center = Offset(size.width * 0.82f, size.height * 0.72f),
                    radius = size.minDimension * 0.42f,
                ),
                radius = size.minDimension * 0.42f,
                center = Offset(size.width * 0.82f, size.height * 0.72f),
            )

            // Stars: relative x, relative y, base radius
            listOf(
                Triple(0.1f, 0.14f, 1.6f),
                Triple(0.22f, 0.68f, 1.3f),
                Triple(0.33f, 0.26f, 2.0f),
                Triple(0.47f, 0.78f, 1.4f),
                Triple(0.58f, 0.12f, 1.7f),
                Triple(0.71f, 0.58f, 1.3f),
                Triple(0.84f, 0.28f, 1.9f),
                Triple(0.91f, 0.66f, 1.2f),
                Triple(0.16f, 0.42f, 1.5f),
                Triple(0.63f, 0.4f, 1.4f),
                Triple(0.38f, 0.52f, 1.2f),
                Triple(0.76f, 0.84f, 1.6f),
                Triple(0.05f, 0.55f, 1.3f),
                Triple(0.88f, 0.18f, 1.5f),
                Triple(0.52f, 0.3f, 1.2f),
            ).forEachIndexed { index, (x, y, radius) ->
                val twinkle = ((sin(starPhase * 2f * PI + index * 1.37 + driftPhase * PI * 0.4) + 1.0) / 2.0).toFloat()
                // Squaring keeps stars dim most of the time and brief when bright, giving
                // intensity 0.18 to 1.0. For twinkle 0.5: 0.25 × 0.82 + 0.18 = 0.385.
                val intensity = twinkle * twinkle * 0.82f + 0.18f
                // The radius scales from 0.85 to 1.2 times the base; base 1.6 at twinkle 0.5 gives
                // 1.6 × 1.025 = 1.64 px.
                val starRadius = radius * (twinkle * 0.35f + 0.85f)
                // A soft halo at 2.2 times the core radius and at most 55% alpha is drawn first,
                // so the core is painted on top of it.
                drawCircle(
                    color = Color(0xFFB8E6FF).copy(alpha = intensity * 0.55f),
                    radius = starRadius * 2.2f,
                    center = Offset(size.width * x, size.height * y),
                )
                drawCircle(
                    color = Color(0xFFE8F7FF).copy(alpha = intensity * 0.9f),
                    radius = starRadius,
                    center = Offset(x * size.width, y * size.height),
                )
            }

            // Drifting dust specks
            listOf(
                0.25f to 0.35f,
                0.55f to 0.22f,
                0.7f to 0.48f,
                0.4f to 0.7f,
                0.15f to 0.55f,
                0.85f to 0.4f,
            ).forEachIndexed { index, (x, y) ->
                val dx = sin(driftPhase * 2f * PI + index).toFloat() * 10f
                val dy = cos(driftPhase * 2f * PI + index * 1.3).toFloat() * 8f
                drawCircle(
                    color = Color(0x66A8D8FF),
                    radius = 1.1f,
                    center = Offset(x * size.width + dx, y * size.height + dy),
                )
            }
        }

        // Bottom padding on a centred box shifts the visible 210 dp glow up by half the padding,
        // 24 dp. The glow is capped at 75% of its animated alpha.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 48.dp)
                .size(210.dp)
                .scale(breathScale)
                .alpha(emblemGlowAlpha.value * 0.75f)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x5531ADFF),
                            Color(0x18166FE5),
                            Color.Transparent,
                        ),
                    ),
                ),
        )

        // The 36 dp bottom padding lifts the emblem and title 18 dp above centre.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AuraLogoDonut(
                progress = ringProgress.value,
                modifier = Modifier
                    .alpha(emblemOpacity.value)
                    .scale(emblemScale.value),
            )

            Text(
                text = "Aura",
                modifier = Modifier
                    .padding(top = 22.dp)
                    .alpha(titleAlpha.value)
                    .graphicsLayer { translationY = titleOffsetY.value },
                color = Color(0xFFF8FCFF),
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1.4).sp,
            )
        }

        // This vignette is drawn after the emblem, so it overlays it. The middle band from 22% to
        // 78% is transparent, and only the top and bottom edges are darkened.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(cosmosAlpha.value)
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x66000000),
                        0.22f to Color.Transparent,
                        0.78f to Color.Transparent,
                        1f to Color(0x88000000),
                    ),
                ),
        )

        if (layersRevealed) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 110.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    text = stringResource(R.string.splash_welcome),
                    modifier = Modifier.alpha(welcomeAlpha.value),
                    color = Welcome,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.Center,
                )
                // Recomputed on each recomposition: taps are accepted only once the button is
                // mostly visible (alpha above 0.85) and before any outro starts.
                val buttonEnabled = !outroActive && continueAlpha.value > 0.85f
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .alpha(continueAlpha.value)
                        .widthIn(min = 220.dp)
                        .height(54.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .border(
                            width = 1.dp,
                            color = Color(0x8C67CEFF),
                            shape = RoundedCornerShape(999.dp),
                        )
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0x33166FE5),
                                    Color(0x384F44DC),
                                ),
                            ),
                        )
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = buttonEnabled,
                            onClick = { outroActive = true },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.splash_continue),
                        color = Color(0xFFF5FCFF),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws the emblem as a 96 dp gradient tile with a white ring in the centre. The ring sweeps
 * clockwise from 12 o'clock, its length set by progress. A 28% corner radius is applied, about 27
 * dp.
 */
@Composable
private fun AuraLogoDonut(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    val corner = RoundedCornerShape(28)
    Box(
        modifier = modifier
            .size(96.dp)
            .clip(corner)
            .background(
                Brush.linearGradient(
                    listOf(
                        LogoA,
                        LogoB,
                        LogoC,
                    ),
                ),
            )
            .border(
                width = 1.dp,
                color = Color(0x9EB3EBFF),
                shape = corner,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(52.dp)) {
            // The stroke is 22% of the 52 dp canvas, about 11.4 dp. The arc diameter shrinks by
            // one stroke and is inset by half a stroke so the ring stays inside the canvas.
            val stroke = size.minDimension * 0.22f
            val diameter = size.minDimension - stroke
            val inset = stroke / 2f
            // Progress is clamped, so values outside 0..1 draw either nothing or a full ring; for
            // example, 0.5 gives 180°.
            val sweep = progress.coerceIn(0f, 1f) * 360f
            // Drawing is skipped until the sweep passes half a degree, which is progress above
            // about 0.0014, so no lone round cap shows before the ring starts.
            if (sweep > 0.5f) {
                drawArc(
                    color = Color.White,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(diameter, diameter),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}
