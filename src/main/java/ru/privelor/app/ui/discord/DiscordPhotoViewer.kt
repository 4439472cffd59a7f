package ru.privelor.app.ui.discord

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraMessage
import kotlin.math.roundToInt

/** A tapped photo or video of the feed: the message, where it starts, and the images it pages through. */
internal data class DiscordPhotoViewer(
    val key: String,
    val message: AuraMessage,
    val startIndex: Int,
    val images: List<AuraMessage>,
    val albumMessages: List<AuraMessage>,
)

internal fun DiscordPhotoViewer.toViewerState(): ChatPhotoViewerState = ChatPhotoViewerState(
    urls = images.map { mediaUrlForMessage(it).orEmpty() },
    startIndex = startIndex,
    senderNick = message.nick,
    senderAvatarUrl = message.avatarUrl,
    senderUserId = message.userId,
    videoFlags = images.map { it.attachment?.kind == AttachmentKind.Video },
)

/**
 * The full-screen viewer: pages with pinch and double-tap zoom, videos play; «Сохранить» puts the
 * page into the gallery; with [onCrop] a photo can be cropped and handed back.
 */
@Composable
internal fun ChatPhotoViewer(state: ChatPhotoViewerState, onDismiss: () -> Unit, onCrop: ((String) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pager = rememberPagerState(state.startIndex.coerceIn(0, (state.urls.size - 1).coerceAtLeast(0))) { state.urls.size }
    val downloading = remember { mutableStateOf(false) }
    val cropping = remember { mutableStateOf(false) }
    val zoomed = remember { mutableStateOf(false) }
    // Leaving the viewer shows the system bars again and puts the app back upright.
    val view = LocalView.current
    DisposableEffect(view) { ShowSystemBarsEffect(view) }
    DisposableEffect(context) { RestoreOrientationEffect(context as? Activity) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (cropping.value && onCrop != null) {
            PhotoCropPane(state.urls[pager.currentPage], onCancel = { cropping.value = false }) { onCrop(it); onDismiss() }
            return@Box
        }
        HorizontalPager(pager, Modifier.fillMaxSize(), userScrollEnabled = !zoomed.value) { page ->
            val url = state.urls[page]
            if (state.isVideoAt(page)) {
                ChatVideoPlayer(url, active = page == pager.currentPage, modifier = Modifier.fillMaxSize())
            } else {
                ZoomablePhoto(url) { zoomed.value = it }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Закрыть", Modifier.clickable(onClick = onDismiss), color = Color.White, fontSize = 15.sp)
            Text(state.senderNick, Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
            if (state.canCrop && onCrop != null && !state.isVideoAt(pager.currentPage)) {
                Text("Обрезать", Modifier.clickable { cropping.value = true }, color = Color.White, fontSize = 15.sp)
            }
            Text(
                if (downloading.value) "Сохранение…" else "Сохранить",
                Modifier.clickable(enabled = !downloading.value) {
                    downloading.value = true
                    scope.launch { saveChatPhotoFromViewer(pager, context, state.urls[pager.currentPage], state, downloading) }
                },
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}

@Composable
private fun ZoomablePhoto(url: String, onZoomedChange: (Boolean) -> Unit) {
    val scale = remember(url) { mutableFloatStateOf(1f) }
    val offset = remember(url) { mutableStateOf(Offset.Zero) }
    val zoomJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(url, ZoomablePhotoTapHandler(true, zoomJob, scope, scale, offset, onZoomedChange, null))
            .pointerInput(url) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                    offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
                    onZoomedChange(scale.floatValue > 1.05f)
                }
            }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
        contentAlignment = Alignment.Center,
    ) {
        VideoPoster(url, Modifier.fillMaxSize(), ContentScale.Fit, asImage = true)
    }
}

/** Crop: the frame's corners and edges are dragged over the photo; «Готово» cuts it. */
@Composable
private fun PhotoCropPane(url: String, onCancel: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val live = remember(url) { CropLive() }
    val left = remember(url) { mutableFloatStateOf(0f) }
    val top = remember(url) { mutableFloatStateOf(0f) }
    val right = remember(url) { mutableFloatStateOf(1f) }
    val bottom = remember(url) { mutableFloatStateOf(1f) }
    val ratio = remember(url) { mutableFloatStateOf(1f) }
    val applying = remember { mutableStateOf(false) }
    LaunchedEffect(url) {
        withContext(Dispatchers.IO) { probeChatPhotoSize(context, url) }?.let { (w, h) -> ratio.floatValue = w.toFloat() / h }
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Отмена", Modifier.clickable(onClick = onCancel), color = Color.White, fontSize = 15.sp)
            Text(
                if (applying.value) "…" else "Готово",
                Modifier.clickable(enabled = !applying.value) {
                    applying.value = true
                    scope.launch { applyPhotoCrop(context, url, left.floatValue, top.floatValue, right.floatValue, bottom.floatValue, applying, onDone) }
                },
                color = Color.White,
                fontSize = 15.sp,
            )
        }
        Box(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .aspectRatio(ratio.floatValue)
                .onGloballyPositioned { live.imageRect = Rect(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat()) }
                .pointerInput(url, CropPointerInputHandler(live, with(density) { 28.dp.toPx() }, with(density) { 20.dp.toPx() }, left, top, right, bottom)),
        ) {
            VideoPoster(url, Modifier.fillMaxSize(), ContentScale.FillBounds, asImage = true)
            val r = live.imageRect
            Box(
                Modifier
                    .offset { IntOffset((left.floatValue * r.width).roundToInt(), (top.floatValue * r.height).roundToInt()) }
                    .size(
                        with(density) { ((right.floatValue - left.floatValue) * r.width).toDp() },
                        with(density) { ((bottom.floatValue - top.floatValue) * r.height).toDp() },
                    )
                    .border(2.dp, Color.White),
            )
        }
    }
}
