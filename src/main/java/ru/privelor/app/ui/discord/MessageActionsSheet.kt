/*
 * Shows a bottom sheet of actions for one chat message over a dimmed backdrop, sliding in and out,
 * and asks the caller to close it through onDismiss on back, a backdrop tap or a downward drag.
 * The caller opens it by passing a message and closes it by passing null. A SideEffect keeps the
 * last non-null message and its flags, and mounted keeps the sheet composed until the exit
 * animation ends, so the content stays drawn while it leaves. Inside, the action list can slide
 * sideways to a readers panel whose data comes from the caller through onRequestReaders and
 * onClearReaders.
 */
package ru.privelor.app.ui.discord

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser
import kotlin.math.max
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.AuraMessageReader

/**
 * Each tile is drawn in list order and passes its emoji string to onReact.
 */
private val QuickReactions = listOf("🔥", "😈", "👍")

private val MsgSheetTop = Color(0xFF2B2D31)
private val MsgSheetBottom = Color(0xFF1E1F22)
private val MsgListBg = Color(0xFF111214)
private val MsgEmojiBg = Color(0xFF313338)
/**
 * Internal rather than private, and used here for the text and icon tile of danger rows.
 */
internal val MsgDanger = Color(0xFFF23F43)

/**
 * Панель действий над сообщением: скругление 20dp, вертикальный градиент #2B2D31→#1E1F22,
 * затемнение фона 55%, тонкая светлая обводка, ручка сверху. Может открыть подуровень «Кто прочитал».
 */
@Composable
fun MessageActionsSheet(
    message: AuraMessage?,
    isMine: Boolean,
    /** Без этого флага кнопка «Закрепить» не показывается. */
    canPin: Boolean = true,
    canShowReaders: Boolean = false,
    readers: List<AuraMessageReader> = emptyList(),
    readersLoading: Boolean = false,
    readersError: String? = null,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit = {},
    onForward: () -> Unit = {},
    onRequestReaders: () -> Unit = {},
    onClearReaders: () -> Unit = {},
    onCopy: () -> Unit = {},
    onPin: () -> Unit = {},
    onDelete: () -> Unit = {},
) {
    // Only the null-ness of message decides visibility, so the caller opens with a message and
    // closes with null.
    val visible = message != null
    // Stays true from the start of the entry animation until the exit animation finishes, which
    // keeps the sheet composed after visible turns false.
    var mounted by remember { mutableStateOf(false) }
    // Copy of the last non-null message, kept so the header and rows can still render while the
    // sheet animates out with message already null.
    var shown by remember { mutableStateOf<AuraMessage?>(null) }
    var isMineState by remember { mutableStateOf(false) }
    var canShowReadersState by remember { mutableStateOf(false) }
    var readersOpen by remember { mutableStateOf(false) }
    // Assumed height until onSizeChanged reports the real one; the first opening uses it to place
    // the sheet off-screen.
    var sheetHeightPx by remember { mutableFloatStateOf(420f) }
    // Held as a state object as well as a delegate so the same instance can be handed to
    // dismissSheetBySwipe.
    val dragYState = remember { mutableFloatStateOf(0f) }
    var dragY by dragYState
    var dragging by remember { mutableStateOf(false) }
    val closedBySwipeState = remember { mutableStateOf(false) }
    var closedBySwipe by closedBySwipeState
    // 0 shows the action list, 1 shows the readers panel; values between drive the sideways slide
    // of both.
    val readersSlide = remember { Animatable(0f) }
    // Vertical offset of the sheet in pixels; 0 is the resting position and larger values move it
    // down.
    val animY = remember { Animatable(0f) }
    // Multiplies the 55% dim, so 0 hides the backdrop and 1 shows it fully.
    val backdropAlpha = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    val keyboard = LocalSoftwareKeyboardController.current
    // With the interface effects off, a swipe closes or settles the sheet at once.
    val context = LocalContext.current
    // remember keyed on context reads the preference once and reuses it until the context changes.
    val animationsEnabled = remember(context) { AuraPrefs(context).interfaceEffectsEnabled }
    val focusManager = LocalFocusManager.current

    // Runs after each successful composition, so a null message never overwrites shown and the
    // last snapshot survives until the close branch clears it.
    SideEffect {
        if (message != null) {
            shown = message
            isMineState = isMine
            canShowReadersState = canShowReaders
        }
    }

    // Shared by the back handler and the readers panel, so both close the pane and let the caller
    // drop loaded readers in the same way.
    fun closeReadersPane() {
        readersOpen = false
        onClearReaders()
    }

    // With the readers pane open, the first back press only returns to the action list; the next
    // one asks to dismiss.
    BackHandler(enabled = visible) {
        if (readersOpen) closeReadersPane() else onDismiss()
    }

    // Keyed on visible, so a change mid-animation cancels the running branch; closing during entry
    // still takes the close branch because mounted is already true.
    LaunchedEffect(visible) {
        if (visible) {
            // Снимаем фокус и прячем клавиатуру перед показом панели.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            // Resets any leftover drag or readers state from an earlier opening before the sheet
            // appears.
            closedBySwipe = false
            dragging = false
            dragY = 0f
            readersOpen = false
            readersSlide.snapTo(0f)
            mounted = true
            val h = maxOf(sheetHeightPx, 1f)
            // Starts 10% lower than the sheet is tall so it is fully out of view; with the default
            // 420px height that is 462px.
            animY.snapTo(h * 1.1f)
            backdropAlpha.snapTo(0f)
            // The backdrop fade runs in a child coroutine so it plays alongside the slide, while
            // the effect itself waits on the slide.
            launch { backdropAlpha.animateTo(1f, tween(340)) }
            animY.animateTo(0f, tween(340, easing = FastOutSlowInEasing))
        } else if (mounted) {
            // The readers pane snaps shut rather than sliding, and onClearReaders is sent before
            // the sheet leaves.
            readersOpen = false
            readersSlide.snapTo(0f)
            onClearReaders()
            if (!closedBySwipe) {
                // The 260ms fade runs in parallel while the effect waits for the slide down to the
                // same off-screen offset used on entry.
                launch { backdropAlpha.animateTo(0f, tween(260)) }
                animY.animateTo(maxOf(sheetHeightPx, 1f) * 1.1f, tween(260, easing = FastOutSlowInEasing))
            }
            // Cleared only after the exit animation, since dropping mounted or shown earlier would
            // remove the content mid-slide.
            mounted = false
            shown = null
            dragging = false
            dragY = 0f
            closedBySwipe = false
        }
    }

    // Each toggle of readersOpen animates the slide toward 1 or 0 over 220ms, cancelling any slide
    // still running.
    LaunchedEffect(readersOpen) {
        readersSlide.animateTo(
            if (readersOpen) 1f else 0f,
            tween(220, easing = FastOutSlowInEasing),
        )
    }

    // Nothing is composed once closed and the exit animation has finished.
    if (!mounted && !visible) return
    // On the first composition after opening, shown is still null because the SideEffect has not
    // run yet; returning here lets the next recomposition draw the content.
    val shown1 = shown ?: return

    // While a finger is down the sheet follows dragY directly; otherwise it follows the animation.
    val offsetY = if (dragging) dragY else animY.value
    // Fades only the backdrop as the sheet moves down: at 160px it is 0.5, and from 270px on it
    // stays at the 0.15 floor.
    val sheetAlpha = (1f - offsetY / 320f).coerceIn(0.15f, 1f)

    // Clamped at 0, so dragging up cannot lift the sheet above its resting position; each delta
    // only adds to the downward offset.
    val onDragState = rememberDraggableState { delta ->
        dragY = max(dragY + delta, 0f)
    }

    val text = shown1.text
    // Recomputed only when the text changes. Runs of whitespace, newlines included, collapse to
    // one space, so "a\n\n b" becomes "a b"; an empty result shows a fallback label, and anything
    // longer than 90 characters is cut to 90 plus an ellipsis.
    val snippet = remember(text) {
        val collapsed = text.replace(Regex("\\s+"), " ").trim()
        when {
            collapsed.isEmpty() -> "Сообщение"
            collapsed.length > 90 -> collapsed.take(90) + "…"
            else -> collapsed
        }
    }

    // The backdrop is placed first so the sheet draws over it. The whole sheet column is
    // draggable: a drag starts from the current animY value, so grabbing it mid-animation does not
    // jump, and on release the offset, measured height and fling velocity go to
    // dismissSheetBySwipe.
    Box(Modifier.fillMaxSize()) {
        // Затемнение фона (#000 55%)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = backdropAlpha.value * sheetAlpha }
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )

        // ── Панель ──
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding()
                .onSizeChanged { sheetHeightPx = it.height.toFloat().coerceAtLeast(1f) }
                .graphicsLayer { translationY = offsetY }
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Brush.verticalGradient(listOf(MsgSheetTop, MsgSheetBottom)))
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
                .draggable(
                    state = onDragState,
                    orientation = Orientation.Vertical,
                    onDragStarted = {
                        dragging = true
                        dragY = animY.value
                    },
                    onDragStopped = { vel ->
                        dragging = false
                        val offsetPx = dragY
                        val heightPx = maxOf(sheetHeightPx, 1f)
                        scope.launch {
                            // animY did not follow the finger, so the part starts it from the drag
                            // offset; a swipe sets closedBySwipe before onDismiss, so the close
                            // branch of the visibility effect skips its own exit animation.
                            dismissSheetBySwipe(animY, offsetPx, heightPx, vel, animationsEnabled, onDismiss, backdropAlpha, closedBySwipeState, dragYState)
                        }
                    },
                )
                // Поглощает нажатия, чтобы они не доходили до затемнения
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
        ) {
            // Ручка 36×4
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The handle is only a visual cue; the drag gesture belongs to the whole sheet,
                // not to this bar.
                Box(
                    Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.18f)),
                )
            }

            // Заголовок
            Column(
                Modifier
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.28f))
                    .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // A blank nick falls back to a generic user label, cut to one line.
                Text(
                    if (shown1.nick.isBlank()) "Пользователь" else shown1.nick,
                    color = DiscordColors.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The snippet is already capped at 91 characters and is limited here to two lines.
                Text(
                    snippet,
                    modifier = Modifier.padding(top = 4.dp),
                    color = DiscordColors.TextMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            // Быстрые реакции + кнопка добавления эмодзи — эмодзи 28sp на плитках 52dp
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                QuickReactions.forEach { emoji ->
                    Box(
                        Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(MsgEmojiBg)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { onReact(emoji) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(emoji, fontSize = 28.sp, lineHeight = 28.sp)
                    }
                }
                Box(
                    Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(MsgSheetTop)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    MsgAddEmojiIcon()
                }
            }

            // Скруглённая группа действий #111214
            Box(
                Modifier
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MsgListBg)
                    .border(1.dp, Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp)),
            ) {
                // The action list and readers panel share this Box; as readersSlide rises the list
                // moves left by its full width and fades while the panel enters from the right.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // With a 400px wide list at slide 0.5, the list sits 200px to the left
                            // at half opacity.
                            translationX = -size.width * readersSlide.value
                            alpha = (1f - readersSlide.value).coerceIn(0f, 1f)
                        }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                ) {
                    // A poll or a forward has no text of its own to edit.
                    if (isMineState && shown?.isPoll != true && shown?.isForwarded != true) {
                        MsgActionRow("Редактировать", false, onEdit) {
                            editIcon()
                        }
                    }
                    MsgActionRow("Ответить", false, onReply) {
                        replyIcon()
                    }
                    MsgActionRow("Переслать", false, onForward) {
                        forwardIcon()
                    }
                    // Uses the flag captured with shown, so the row does not vanish while the
                    // sheet animates out.
                    if (canShowReadersState) {
                        // Asks the caller to load readers first, then opens the pane, which starts
                        // the slide.
                        MsgActionRow("Кто прочитал", false, onClick = {
                            onRequestReaders()
                            readersOpen = true
                        }) {
                            viewIcon()
                        }
                    }
                    // Hidden when the text is null, empty or only whitespace, since there would be
                    // nothing to copy.
                    if (!shown?.text?.trim().isNullOrEmpty()) {
                        MsgActionRow("Скопировать текст", false, onCopy) {
                            threePathIcon()
                        }
                    }
                    // canPin is read straight from the parameter, unlike isMine and
                    // canShowReaders, which come from the snapshot.
                    if (canPin) {
                        // The label follows the message's current pinned flag, choosing between
                        // unpin and pin.
                        MsgActionRow(if (shown1.pinned) "Открепить" else "Закрепить", false, onPin) {
                            pinIcon()
                        }
                    }
                    // Deletion is offered only for the user's own messages and is drawn in the
                    // danger colour.
                    if (isMineState) {
                        MsgActionRow("Удалить", true, onDelete) {
                            deleteIcon()
                        }
                    }
                }

                // Stays composed while the pane is open and until the slide back has nearly
                // reached 0, so the panel can animate out before it is removed.
                if (readersSlide.value > 0.001f || readersOpen) {
                    // matchParentSize gives the panel the list's size, so it covers the list
                    // without growing the Box.
                    MessageReadersPanel(
                        readers,
                        readersLoading,
                        readersError,
                        false,
                        ::closeReadersPane,
                        Modifier
                            .fillMaxWidth()
                            .matchParentSize()
                            .graphicsLayer {
                                // Mirrors the list: at slide 0.5 on a 400px width the panel sits
                                // 200px to the right at half opacity, and at 1 it rests in place.
                                translationX = size.width * (1f - readersSlide.value)
                                alpha = readersSlide.value.coerceIn(0f, 1f)
                            }
                            .background(MsgListBg)
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws one 50dp tappable row: an icon in a 36dp tinted tile, then the label.
 */
@Composable
private fun MsgActionRow(
    label: String,
    danger: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // danger switches both the label colour and the icon tile background, which becomes a 12% tint
    // of the danger red.
    val color = if (danger) MsgDanger else DiscordColors.Text
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (danger) MsgDanger.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        Spacer(Modifier.width(14.dp))
        Text(
            label,
            color = color,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.15.sp,
        )
    }
}

@Composable
internal fun MsgSvgIcon(
    pathData: String,
    color: Color,
    size: Dp = 18.dp,
) {
    // Wraps the single path in a list and defers to the multi-path overload with the same colour
    // and size.
    MsgSvgIcon(listOf(pathData), color, size)
}

// Рисует SVG-пути через Canvas, масштабируя viewport 24 под размер иконки.
@Composable
internal fun MsgSvgIcon(
    pathData: List<String>,
    color: Color,
    size: Dp = 18.dp,
) {
    // Parsing is cached per pathData list, so recompositions with an equal list reuse the parsed
    // paths.
    val paths = remember(pathData) {
        pathData.map { PathParser.createPathFromPathData(it).asComposePath() }
    }
    Canvas(Modifier.size(size)) {
        // Maps the 24-unit viewport onto the smaller side of the canvas: 18dp at density 2 is
        // 36px, giving a scale of 1.5.
        val scale = this.size.minDimension / 24f
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            // All paths are filled with the one colour, in list order.
            paths.forEach { drawPath(it, color) }
        }
    }
}


/**
 * Draws a smiley outline on a 16-unit grid scaled to the canvas: a stroked face circle, two filled
 * eyes and a curved mouth.
 */
@Composable
private fun MsgAddEmojiIcon(modifier: Modifier = Modifier) {
    val c = DiscordColors.TextMuted
    Canvas(modifier.size(22.dp)) {
        // One grid unit in pixels; at density 2 the 22dp canvas is 44px, so s is 2.75.
        val s = size.minDimension / 16f
        // The face outline is 1.35 grid units thick, so it scales with the icon.
        val st = Stroke(s * 1.35f)
        drawCircle(c, 6.2f * s, Offset(8f * s, 8f * s), style = st)
        drawCircle(c, 0.95f * s, Offset(5.85f * s, 6.7f * s))
        drawCircle(c, 0.95f * s, Offset(10.15f * s, 6.7f * s))
        drawPath(
            Path().apply {
                moveTo(5.55f * s, 9.55f * s)
                // The control point at y 11.2 lies below both ends at 9.55, so the stroke bends
                // downward into a smile.
                quadraticBezierTo(8f * s, 11.2f * s, 10.45f * s, 9.55f * s)
            },
            c,
            style = Stroke(s * 1.35f, cap = StrokeCap.Round),
        )
    }
}
