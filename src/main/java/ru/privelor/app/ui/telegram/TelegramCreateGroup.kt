/*
 * Shows a screen for naming a new group and optionally picking a photo for it, then hands both to
 * the controller's createGroup. A picked image is read off the main thread, Base64-encoded and
 * kept in local state as an inline data URI. The caller's creating flag, together with the local
 * avatarLoading and name states, decides whether submitting is allowed. A one-shot effect flips
 * show after a short delay to start the staggered entrance animations, and then focuses the name
 * field and opens the keyboard.
 */
package ru.privelor.app.ui.telegram

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.data.DiscordController
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.HeaderIconButton

/**
 * The caller owns creating and is expected to set it while createGroup runs; this composable only
 * reads it, to lock the field, the photo taps and the button.
 */
@Composable
fun TelegramCreateGroupScreen(
    controller: DiscordController,
    creating: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    val scrollState = rememberScrollState()

    // Screen state lives in remember, so it survives recomposition but starts fresh whenever the
    // screen leaves and re-enters composition.
    var name by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf<String?>(null) }
    var avatarLoading by remember { mutableStateOf(false) }
    var show by remember { mutableStateOf(false) }
    // Recomputed on every recomposition; for example a name of three spaces trims to empty and
    // blocks submit, as does a photo still being read.
    val canSubmit = name.trim().isNotEmpty() && !creating && !avatarLoading

    // GetContent hands back null when the picker is dismissed, so nothing starts and the current
    // avatar stays as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Flags the read so the button disables and shows its photo-loading label until the
            // finally block clears it.
            avatarLoading = true
            try {
                // Read the picked image and keep it inline as a data URI
                val bytes = withContext(Dispatchers.IO) {
                    // Any exception from opening or reading the stream is swallowed here and
                    // becomes null, as does a null stream from openInputStream.
                    runCatching {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }.getOrNull()
                }
                // On a failed read the previous avatar, or none, is kept instead of being cleared.
                if (bytes != null) {
                    // NO_WRAP keeps the Base64 on one line, so the whole data URI is a single
                    // unbroken string.
                    avatar = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                }
            } finally {
                // Runs even if the read fails or the coroutine is cancelled, so the button cannot
                // stay stuck on the loading label.
                avatarLoading = false
            }
        }
    }

    // Runs once per entry into composition: after 80 ms the content starts animating in, and 220
    // ms later the field is focused.
    LaunchedEffect(Unit) {
        delay(80)
        show = true
        delay(220)
        // The field sits inside an AnimatedVisibility that only composes once show is true; the
        // wait lets the focusRequester attach first, because requesting focus on an unattached
        // requester throws.
        focus.requestFocus()
        keyboard?.show()
    }
    // Grows the avatar from 86% to full size over 360 ms as show turns true, on top of the fade
    // and slide of its enclosing block.
    val avatarScale by animateFloatAsState(
        targetValue = if (show) 1f else 0.86f,
        animationSpec = tween(360, easing = FastOutSlowInEasing),
        label = "tg-create-group-avatar"
    )

    // The keyboard's Done action calls this directly and bypasses the button's enabled flag, so
    // canSubmit is checked again here. The name is passed as typed, without trimming.
    fun submit() {
        if (!canSubmit) return
        keyboard?.hide()
        controller.createGroup(name, avatar)
    }

    // imePadding lifts the bottom button above the keyboard, and the weighted middle column takes
    // the leftover height and scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TelegramColors.Bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "Новая группа",
                color = TelegramColors.Text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center)
            )
            // The back button is aligned to the start edge while the title stays centred across
            // the full 52 dp bar.
            Box(modifier = Modifier.align(Alignment.CenterStart)) {
                HeaderIconButton(onBack, 44.dp, content = BackIcon)
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(28.dp))
            // Slides in from one eighth of its own height below, so a 160 px tall block starts 20
            // px low.
            AnimatedVisibility(
                visible = show,
                enter = fadeIn(tween(280)) +
                    slideInVertically(tween(340, easing = FastOutSlowInEasing)) { it / 8 },
                exit = fadeOut(tween(120))
            ) {
                // Paired with indication = null on the clickables below, so taps show no ripple.
                val avatarInteraction = remember { MutableInteractionSource() }
                val photoInteraction = remember { MutableInteractionSource() }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .scale(avatarScale)
                            .size(128.dp)
                            .clip(CircleShape)
                            .clickable(interactionSource = avatarInteraction, indication = null) {
                                // The circle and the text beneath it both open the same image
                                // picker and both ignore taps while creating.
                                if (!creating) picker.launch("image/*")
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(TelegramColors.Surface)
                                .border(2.dp, TelegramColors.Blue.copy(alpha = 0.35f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // avatar is a delegated property and cannot be smart-cast, so it is
                            // copied into a local before the null check.
                            val au = avatar
                            if (au != null) {
                                Avatar(
                                    avatarUrl = au,
                                    nick = name.ifBlank { "Г" },
                                    size = 124.dp
                                )
                            } else {
                                TgCreateGroupCameraIcon(TelegramColors.Blue)
                            }
                        }
                        // A small badge drawn over the circle's bottom-end corner, shown whether
                        // or not a photo is set.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(6.dp)
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(TelegramColors.Blue),
                            contentAlignment = Alignment.Center
                        ) { TgCreateGroupPlusIcon(Color.White) }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        text = if (avatar == null) "Добавить фото" else "Изменить фото",
                        color = TelegramColors.Blue,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable(interactionSource = photoInteraction, indication = null) {
                            if (!creating) picker.launch("image/*")
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))
            // Starts 70 ms after the photo block and from one tenth of its height, so the field
            // trails the avatar.
            AnimatedVisibility(
                visible = show,
                enter = fadeIn(tween(280, delayMillis = 70)) +
                    slideInVertically(tween(340, delayMillis = 70, easing = FastOutSlowInEasing)) { it / 10 },
                exit = fadeOut(tween(120))
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Название",
                        color = TelegramColors.Muted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
                    )
                    val textStyle = TextStyle(
                        color = TelegramColors.Text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                    BasicTextField(
                        value = name,
                        onValueChange = { name = it.take(64) },
                        enabled = !creating,
                        singleLine = true,
                        textStyle = textStyle,
                        cursorBrush = SolidColor(TelegramColors.Blue),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        decorationBox = { field ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(52.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(TelegramColors.Surface)
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // Drawn before field(), so the placeholder shows under the empty
                                // input and vanishes with the first typed character.
                                if (name.isEmpty()) {
                                    Text(
                                        "Название группы",
                                        color = TelegramColors.Muted,
                                        fontSize = 17.sp
                                    )
                                }
                                field()
                            }
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The hint fades in without sliding, 120 ms after the photo block, making it the last
            // of the middle column to appear.
            AnimatedVisibility(
                visible = show,
                enter = fadeIn(tween(280, delayMillis = 120)),
                exit = fadeOut(tween(120)),
                content = HintText,
            )
            Spacer(modifier = Modifier.height(28.dp))
        }

        // Sits outside the scrolling column, so the button stays pinned at the bottom while the
        // content above scrolls.
        AnimatedVisibility(
            visible = show,
            enter = fadeIn(tween(280, delayMillis = 100)) +
                slideInVertically(tween(320, delayMillis = 100, easing = FastOutSlowInEasing)) { it / 6 },
            exit = fadeOut(tween(120)) + slideOutVertically(tween(160)) { it / 8 }
        ) {
            val buttonInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp)
            ) {
                // enabled = canSubmit stops taps while disabled, and the background switches to
                // the muted pill colour to match.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (canSubmit) TelegramColors.Blue else TelegramColors.Pill)
                        .clickable(
                            interactionSource = buttonInteraction,
                            indication = null,
                            enabled = canSubmit,
                            onClick = { submit() }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // creating is checked first, so while both it and avatarLoading hold, the
                    // creating label wins.
                    Text(
                        text = when {
                            creating -> "Создаём…"
                            avatarLoading -> "Загрузка фото…"
                            else -> "Создать"
                        },
                        color = Color.White.copy(alpha = if (canSubmit) 1f else 0.55f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Draws a stroked camera outline whose proportions scale with the canvas; at 40 dp the stroke is
 * 0.07 × 40 = 2.8 dp wide.
 */
@Composable
private fun TgCreateGroupCameraIcon(tint: Color) {
    Canvas(modifier = Modifier.size(40.dp)) {
        val s = size.minDimension * 0.07f
        val stroke = Stroke(width = s, cap = StrokeCap.Round)
        // Корпус
        drawRoundRect(
            color = tint,
            topLeft = Offset((size.width - size.width * 0.62f) / 2f, size.height * 0.32f),
            size = Size(size.width * 0.62f, size.height * 0.48f),
            cornerRadius = CornerRadius(size.minDimension * 0.08f),
            style = stroke
        )
        // Линза
        drawCircle(
            color = tint,
            radius = size.minDimension * 0.12f,
            center = Offset(size.width / 2f, size.height * 0.32f + size.height * 0.48f / 2f),
            style = stroke
        )
        // Выпуклость над корпусом
        drawLine(
            color = tint,
            start = Offset(size.width / 2f - size.width * 0.22f / 2f, size.height * 0.32f),
            end = Offset(size.width / 2f + size.width * 0.22f / 2f, size.height * 0.32f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Draws a plus from two round-capped strokes that cross at the canvas centre.
 */
@Composable
private fun TgCreateGroupPlusIcon(tint: Color) {
    Canvas(modifier = Modifier.size(16.dp)) {
        // On the 16 dp canvas the stroke is 0.14 × 16 ≈ 2.24 dp thick and each arm reaches r =
        // 0.28 × 16 ≈ 4.48 dp from the centre, about 9 dp end to end.
        val s = size.minDimension * 0.14f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val r = size.minDimension * 0.28f
        drawLine(tint, Offset(cx - r, cy), Offset(cx + r, cy), s, cap = StrokeCap.Round)
        drawLine(tint, Offset(cx, cy - r), Offset(cx, cy + r), s, cap = StrokeCap.Round)
    }
}

/** The header's back icon and the hint under the name field: shared lambdas that capture nothing. */
private val BackIcon: @Composable () -> Unit = TelegramCreateGroupSlots.backIcon

/**
 * Typed as an AnimatedVisibilityScope extension so it can be passed straight as the content of the
 * hint's AnimatedVisibility.
 */
private val HintText: @Composable AnimatedVisibilityScope.() -> Unit = TelegramCreateGroupSlots.addMembersLaterHint
