package ru.privelor.app.ui.discord

import android.net.Uri
import android.Manifest
import android.widget.Toast
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.pollIsComplete
import ru.privelor.app.ui.chat.AuraImeTracker
import ru.privelor.app.ui.chat.bottomPaddingOf
import ru.privelor.app.ui.chat.scrollToEnd
import ru.privelor.app.ui.telegram.TelegramColors

private val AttachTabLabels = mapOf(
    AttachTab.Photo to "Фото",
    AttachTab.Gif to "GIF",
    AttachTab.Audio to "Аудио",
    AttachTab.Poll to "Опрос",
)

/**
 * The composer's attach sheet: the gallery (several photos and videos with a caption, a picked
 * photo can be cropped), GIFs, an audio file, a poll. It slides up over a backdrop; a drag down or a
 * tap on the backdrop closes it. In the Telegram look ([telegramStyle]) it opens at 60 % of the screen,
 * a drag or the grid's scroll pulls it up to 90 % or down and away, and the audio tab picks any file.
 */
@Composable
internal fun ComposerAttachSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPickUris: (List<Uri>) -> Unit,
    onPickUri: (Uri) -> Unit,
    onPickGif: (AuraApi.GifItem) -> Unit,
    onCreatePoll: (String, List<String>, Int) -> Unit,
    onAttachActivity: (String, Boolean) -> Unit,
    caption: String,
    onCaptionChange: (String) -> Unit,
    telegramStyle: Boolean = false,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val dragY = remember { Animatable(0f) }
    val animY = remember { Animatable(0f) }
    val backdropAlpha = remember { Animatable(0f) }
    val tgMotion = remember { TgAttachMotion() }
    val dismissEnabled = remember { mutableStateOf(false) }
    val sheetReady = remember { mutableStateOf(false) }
    val mounted = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(AttachTab.Photo) }
    val selected = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val discardConfirm = remember { mutableStateOf(false) }
    val galleryPreview = remember { mutableStateOf<ChatPhotoViewerState?>(null) }
    val pollOpen = remember { mutableStateOf(false) }
    val galleryCameraOpen = remember { mutableStateOf(false) }
    val permissionOk = remember { mutableStateOf(false) }
    val videoOk = remember { mutableStateOf(false) }
    val gallery = remember { mutableStateOf<List<GalleryMedia>>(emptyList()) }
    val galleryHasMore = remember { mutableStateOf(false) }
    val galleryLoading = remember { mutableStateOf(false) }
    val videoPermRequested = remember { mutableStateOf(false) }
    val sheetHeightPx = remember { mutableFloatStateOf(0f) }
    val resumeEpoch = remember { mutableIntStateOf(0) }
    val reload = { resetGallery(context, permissionOk, videoOk, gallery, galleryHasMore, galleryLoading, scope) }
    val videoPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { reload() }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { reload() }
    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            onPickUri(uri)
            onDismiss()
        }
    }
    val dismiss = remember(onDismiss) { DismissSheetReference(onDismiss, dismissEnabled, selected, galleryPreview) }
    // The gallery's camera tile: the camera opens over the sheet once the permission is there.
    val cameraAnchor = remember { CameraAnchorCoordinates() }
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) galleryCameraOpen.value = true }
    val openCamera = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) galleryCameraOpen.value = true
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    val openings = remember { mutableIntStateOf(0) }
    LaunchedEffect(visible) {
        if (visible) openings.intValue++
        composerAttachSheetEffect(
            visible, dragY, tgMotion, telegramStyle, backdropAlpha, animY, density, dismissEnabled, sheetReady, mounted, tab,
            selected, discardConfirm, galleryPreview, pollOpen, galleryCameraOpen, context, permissionOk, videoOk, gallery,
            galleryHasMore, galleryLoading, scope, videoPermLauncher, permLauncher, videoPermRequested, sheetHeightPx,
        )
    }
    LaunchedEffect(visible, tab.value) { attachActivityPing(visible, onAttachActivity, tab) }
    // Coming back from the system's permission screen reloads the gallery.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumeEpoch.intValue++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        ComposerAttachSheetObserverDisposer(lifecycleOwner, observer)
    }
    LaunchedEffect(resumeEpoch.intValue) {
        resetGalleryOnMediaPicker(visible, resumeEpoch.intValue - 1, context, permissionOk, videoOk, gallery, galleryHasMore, galleryLoading, scope)
    }
    tgMotion.screenPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    tgMotion.expandedPx = 0.9f * tgMotion.screenPx
    val tgGesturesOn = rememberUpdatedState(telegramStyle && dismissEnabled.value)
    val dragNow = rememberUpdatedState<(Float) -> Float>(DragTgSheetNow(tgMotion, dismissEnabled))
    val settleNow = rememberUpdatedState<(Float) -> Unit>(
        SettleTgSheetNow(tgMotion, density, scope, onDismiss, dismissEnabled, selected, galleryPreview),
    )
    val tgScroll = remember { TgSheetScrollConnection(tgGesturesOn, tgMotion, dragNow, settleNow) }
    val tgGridState = rememberLazyGridState()
    LaunchedEffect(openings.intValue) { scrollGridToStartSecond(tgGridState) }
    LaunchedEffect(tgGridState, gallery.value) {
        snapshotFlow { tgGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(PhotoGridLoadMoreCollector(gallery.value) { if (galleryHasMore.value && !galleryLoading.value) reload() })
    }
    // The caption keeps the keyboard's known height free from the tap on the field until the keyboard is up.
    val view = LocalView.current
    val captionImeTracker = remember(view) { AuraImeTracker.of(view) }
    DisposableEffect(captionImeTracker, telegramStyle) {
        if (!telegramStyle) return@DisposableEffect ComposerAttachSheetDisposeNoop()
        captionImeTracker.acquire()
        onDispose { captionImeTracker.release() }
    }
    val captionPrefs = remember(context) { AuraPrefs(context) }
    val captionMaxKb = 360.dp
    val knownCaptionKb = remember { mutableStateOf(with(density) { captionPrefs.keyboardHeightPx.toDp() }) }
    val captionNavBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    val captionIme = rememberUpdatedState(imeBottom)
    val captionHold = remember { mutableStateOf(0.dp) }
    val captionEmoji = remember { mutableStateOf(false) }
    if (telegramStyle) {
        LaunchedEffect(captionImeTracker) { captionHeightSync(captionImeTracker, density, captionMaxKb, knownCaptionKb) }
        LaunchedEffect(imeBottom) { captionHiddenSync(imeBottom, captionNavBottom, captionMaxKb, knownCaptionKb) }
        LaunchedEffect(knownCaptionKb.value) { captionPrefsSave(captionPrefs, density, knownCaptionKb) }
        LaunchedEffect(captionHold.value > 1.dp) { captionHoldSync(captionHold, captionImeTracker, captionIme, captionNavBottom) }
        LaunchedEffect(selected.value.isEmpty()) { clearCaptionOnEmptySelection(selected, captionEmoji, discardConfirm) }
        LaunchedEffect(selected.value.isNotEmpty()) {
            TgSheetExpandEffect(telegramStyle, selected, captionIme, captionEmoji, tgMotion, scope)()
        }
    }
    if (!mounted.value) return

    Box(Modifier.fillMaxSize().onGloballyPositioned { cameraAnchor.root = it }) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f * backdropAlpha.value)).clickable(onClick = dismiss),
        )
        val sheetPlace = if (telegramStyle) {
            Modifier
                .height(with(density) { tgMotion.heightPx.toDp() })
                .offset { IntOffset(0, tgMotion.transY.roundToInt()) }
                .nestedScroll(tgScroll)
        } else {
            Modifier
                .offset { IntOffset(0, (animY.value + dragY.value).roundToInt()) }
                .onSizeChanged { sheetHeightPx.floatValue = it.height.toFloat() }
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(sheetPlace)
                .onGloballyPositioned { cameraAnchor.sheet = it }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(if (telegramStyle) TelegramColors.Surface else DiscordColors.Sheet),
        ) {
            val handleDrag = if (telegramStyle) {
                Modifier.draggable(
                    rememberDraggableState { dragNow.value(it) },
                    Orientation.Vertical,
                    onDragStarted = { ResetTgSettleEffect(tgMotion)(this, it) },
                    onDragStopped = settleTgSheetLambda(tgMotion, density, scope, onDismiss, dismissEnabled, selected, galleryPreview),
                )
            } else {
                Modifier.pointerInput(Unit, VerticalDragHandler(
                    scope, dismissEnabled, density, dragY, onDismiss, selected, with(density) { 320.dp.toPx() },
                ))
            }
            Box(
                Modifier.fillMaxWidth().height(24.dp).then(handleDrag),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(DiscordColors.TextMuted))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each look draws its tabs with its own instances of the icons.
                val icons = if (telegramStyle) mapOf(
                    AttachTab.Photo to ComposerAttachTabIcons.telegramPhotoTabIcon,
                    AttachTab.Gif to ComposerAttachTabIcons.gifTabIcon,
                    AttachTab.Audio to ComposerAttachTabIcons.telegramAudioTabIcon,
                    AttachTab.Poll to ComposerAttachTabIcons.telegramPollTabIcon,
                ) else mapOf(
                    AttachTab.Photo to ComposerAttachTabIcons.discordPhotoTabIcon,
                    AttachTab.Gif to ComposerAttachTabIcons.gifTabIcon,
                    AttachTab.Audio to ComposerAttachTabIcons.discordAudioTabIcon,
                    AttachTab.Poll to ComposerAttachTabIcons.discordPollTabIcon,
                )
                AttachTab.entries.forEach { t ->
                    val tone = when {
                        telegramStyle && tab.value == t -> TelegramColors.Blue
                        telegramStyle -> TelegramColors.MutedSoft
                        tab.value == t -> DiscordColors.Accent
                        else -> DiscordColors.TextMuted
                    }
                    Column(Modifier.clickable { tab.value = t }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        icons.getValue(t)(tone)
                        Text(if (telegramStyle && t == AttachTab.Audio) "Файл" else AttachTabLabels.getValue(t), color = tone, fontSize = 12.sp)
                    }
                }
            }
            // Each opening starts the panes afresh (a GIF being sent, a half-filled poll).
            Box(Modifier.fillMaxWidth().then(if (telegramStyle) Modifier.weight(1f) else Modifier.height(360.dp))) { key(openings.intValue) {
                when (tab.value) {
                    AttachTab.Photo -> if (telegramStyle) TgGalleryPane(
                        permissionOk.value, gallery.value, selected.value, caption, onCaptionChange,
                        onToggle = { uri -> selected.value = if (uri in selected.value) selected.value - uri else selected.value + uri },
                        onPreview = { uri -> galleryPreview.value = ChatPhotoViewerState(listOf(uri.toString()), canCrop = true) },
                        onAskAccess = {
                            requestMissingGalleryAccess(
                                videoPermLauncher, permLauncher, context, permissionOk, videoOk, gallery, galleryHasMore,
                                galleryLoading, scope, videoPermRequested,
                            )
                        },
                        onSend = confirmSelectionFunction(onPickUris, onDismiss, selected),
                        onOpenCamera = openCamera,
                        gridState = tgGridState,
                        captionPad = { maxOf(captionIme.value, captionHold.value) },
                        onCaptionFocus = { if (captionIme.value <= 1.dp) captionHold.value = knownCaptionKb.value },
                    ) else GalleryPane(
                        permissionOk.value, gallery.value, selected.value, caption, onCaptionChange,
                        onToggle = { uri -> selected.value = if (uri in selected.value) selected.value - uri else selected.value + uri },
                        onPreview = { uri -> galleryPreview.value = ChatPhotoViewerState(listOf(uri.toString()), canCrop = true) },
                        onAskAccess = {
                            requestMissingGalleryAccess(
                                videoPermLauncher, permLauncher, context, permissionOk, videoOk, gallery, galleryHasMore,
                                galleryLoading, scope, videoPermRequested,
                            )
                        },
                        onSend = confirmSelectionFunction(onPickUris, onDismiss, selected),
                        onOpenCamera = openCamera,
                    )
                    AttachTab.Gif -> GifPickPane(
                        telegramStyle = telegramStyle,
                        bottomInset = 0.dp,
                        onPick = { gif ->
                            onPickGif(gif)
                            onDismiss()
                        },
                        embedded = true,
                    )
                    AttachTab.Audio -> Text(
                        if (telegramStyle) "Выбрать файл" else "Выбрать аудиофайл",
                        Modifier.align(Alignment.Center).clickable { audioLauncher.launch(if (telegramStyle) "*/*" else "audio/*") }.padding(16.dp),
                        color = if (telegramStyle) TelegramColors.Blue else DiscordColors.Accent,
                        fontSize = 16.sp,
                    )
                    AttachTab.Poll -> PollForm { q, options ->
                        onCreatePoll(q, options, 0)
                        // A poll the controller refuses keeps its form and what was typed.
                        if (pollIsComplete(q, options)) onDismiss()
                    }
                }
            } }
        }
        if (galleryCameraOpen.value) {
            GalleryCamera(cameraAnchor, onClose = { galleryCameraOpen.value = false }) { shot ->
                selected.value = selected.value + shot
                galleryCameraOpen.value = false
            }
        }
        galleryPreview.value?.let { preview ->
            ChatPhotoViewer(preview, onDismiss = { galleryPreview.value = null }, onCrop = { cropped ->
                val old = Uri.parse(preview.urls.first())
                val croppedUri = Uri.parse(cropped)
                selected.value = if (old in selected.value) selected.value.map { if (it == old) croppedUri else it } else selected.value + croppedUri
            })
        }
    }
}

@Composable
private fun GalleryPane(
    permissionOk: Boolean,
    gallery: List<GalleryMedia>,
    selected: List<Uri>,
    caption: String,
    onCaptionChange: (String) -> Unit,
    onToggle: (Uri) -> Unit,
    onPreview: (Uri) -> Unit,
    onAskAccess: () -> Unit,
    onSend: () -> Unit,
    onOpenCamera: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (!permissionOk) {
            Text("Нет доступа к галерее", Modifier.padding(16.dp), color = DiscordColors.TextMuted, fontSize = 14.sp)
            Text("Разрешить", Modifier.clickable(onClick = onAskAccess).padding(16.dp), color = DiscordColors.Accent, fontSize = 15.sp)
            return@Column
        }
        val content = PhotoGridItemContentWithBadge(gallery, selected, 0xFF5865F2, onToggle) { uri, _ -> onPreview(uri) }
        val keyOf = PhotoGridKeyLookup({ it.uri.toString() }, gallery)
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth()) {
            item(key = "camera") { GalleryCameraTile(DiscordColors.HeaderBtn, onOpenCamera) }
            items(
                count = gallery.size,
                key = { keyOf(it) ?: it },
                span = PhotoGridSpanLookup({ _, _ -> GridItemSpan(1) }, gallery),
                contentType = PhotoGridContentTypeLookup(PhotoGridDefaultContentType, gallery),
            ) { i -> content(this, i) }
        }
        if (selected.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    caption,
                    onCaptionChange,
                    Modifier.weight(1f),
                    placeholder = { Text("Подпись") },
                    colors = discordFieldColors(),
                )
                Text(
                    "Отправить (${selected.size})",
                    Modifier.padding(start = 8.dp).clip(RoundedCornerShape(16.dp)).background(DiscordColors.Accent)
                        .clickable(onClick = onSend).padding(horizontal = 12.dp, vertical = 10.dp),
                    color = DiscordColors.Text,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** The Telegram look's gallery: the grid pulls the sheet up before it scrolls; the caption keeps the keyboard's room. */
@Composable
private fun TgGalleryPane(
    permissionOk: Boolean,
    gallery: List<GalleryMedia>,
    selected: List<Uri>,
    caption: String,
    onCaptionChange: (String) -> Unit,
    onToggle: (Uri) -> Unit,
    onPreview: (Uri) -> Unit,
    onAskAccess: () -> Unit,
    onSend: () -> Unit,
    onOpenCamera: () -> Unit,
    gridState: LazyGridState,
    captionPad: () -> Dp,
    onCaptionFocus: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (!permissionOk) {
            Text("Нет доступа к галерее", Modifier.padding(16.dp), color = TelegramColors.MutedSoft, fontSize = 14.sp)
            Text("Разрешить", Modifier.clickable(onClick = onAskAccess).padding(16.dp), color = TelegramColors.Blue, fontSize = 15.sp)
            return@Column
        }
        val content = PhotoGridItemContentWithoutBadge(gallery, selected, 0xFF8774E1, onToggle) { uri, _ -> onPreview(uri) }
        val keyOf = PhotoGridKeyLookup({ it.uri.toString() }, gallery)
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth(), state = gridState) {
            item(key = "camera") { GalleryCameraTile(TelegramColors.Pill, onOpenCamera) }
            items(
                count = gallery.size,
                key = { keyOf(it) ?: it },
                span = PhotoGridSpanLookup({ _, _ -> GridItemSpan(1) }, gallery),
                contentType = PhotoGridContentTypeLookup(PhotoGridDefaultKey, gallery),
            ) { i -> content(this, i) }
        }
        if (selected.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(8.dp).bottomPaddingOf(captionPad), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    caption,
                    onCaptionChange,
                    Modifier.weight(1f).onFocusChanged { if (it.isFocused) onCaptionFocus() },
                    placeholder = { Text("Подпись") },
                    colors = ru.privelor.app.ui.telegram.tgFieldColors(),
                )
                Text(
                    "Отправить (${selected.size})",
                    Modifier.padding(start = 8.dp).clip(RoundedCornerShape(16.dp)).background(TelegramColors.Blue)
                        .clickable(onClick = onSend).padding(horizontal = 12.dp, vertical = 10.dp),
                    color = TelegramColors.Text,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

@Composable
private fun PollForm(onCreate: (String, List<String>) -> Unit) {
    val question = remember { mutableStateOf("") }
    val options = remember { mutableStateOf(listOf("", "")) }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Вопрос") }, colors = discordFieldColors())
        options.value.forEachIndexed { i, option ->
            TextField(
                option,
                { v -> options.value = options.value.toMutableList().also { it[i] = v } },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Вариант ${i + 1}") },
                colors = discordFieldColors(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (options.value.size < 10) {
                Text("Добавить вариант", Modifier.clickable { options.value = options.value + ""; scope.launch { scrollToEnd(scroll) } }.padding(8.dp), color = DiscordColors.TextMuted)
            }
            Text("Создать опрос", Modifier.clickable { onCreate(question.value, options.value) }.padding(8.dp), color = DiscordColors.Accent)
        }
    }
}

/** The gallery's first cell: it opens the camera. */
@Composable
private fun GalleryCameraTile(background: Color, onClick: () -> Unit) {
    Box(Modifier.aspectRatio(1f).background(background).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text("Камера", color = Color.White, fontSize = 13.sp)
    }
}

/**
 * The camera over the sheet (where [anchor] puts it): the live view, the shot, front/back and the
 * flash. A shot joins the picked media.
 */
@Composable
private fun GalleryCamera(anchor: CameraAnchorCoordinates, onClose: () -> Unit, onShot: (Uri) -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val owner = LocalLifecycleOwner.current
    val session = remember { GalleryCameraSession(PreviewView(context), ImageCapture.Builder().build()) }
    val flash = remember { mutableStateOf(false) }
    BackHandler(onBack = onClose)
    DisposableEffect(session) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            session.provider = runCatching { future.get() }.getOrNull()
            val bound = runCatching { session.bind(owner) }.isSuccess && session.camera != null
            if (!bound) Toast.makeText(context, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show()
        }, ContextCompat.getMainExecutor(context))
        onDispose { session.stop() }
    }
    val area = remember { anchor.sheet?.let { sheet -> anchor.root?.localBoundingBoxOf(sheet) } }
    val place = if (area == null) Modifier.fillMaxSize() else with(density) {
        Modifier.offset { IntOffset(area.left.roundToInt(), area.top.roundToInt()) }.size(area.width.toDp(), area.height.toDp())
    }
    Box(place.background(Color.Black)) {
        AndroidView({ session.previewView }, Modifier.fillMaxSize())
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            Text("Закрыть", Modifier.clickable(onClick = onClose), color = Color.White, fontSize = 15.sp)
            Text("Снять", Modifier.clickable {
                val file = File(context.cacheDir, "camera-${System.currentTimeMillis()}.jpg")
                session.imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(output: ImageCapture.OutputFileResults) = onShot(Uri.fromFile(file))
                        override fun onError(exception: ImageCaptureException) =
                            Toast.makeText(context, "Не удалось сделать снимок", Toast.LENGTH_SHORT).show()
                    },
                )
            }, color = Color.White, fontSize = 15.sp)
            Text("Повернуть", Modifier.clickable {
                session.front = !session.front
                if (runCatching { session.bind(owner) }.isFailure) Toast.makeText(context, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show()
            }, color = Color.White, fontSize = 15.sp)
            Text(if (flash.value) "Вспышка: вкл" else "Вспышка: выкл", Modifier.clickable {
                flash.value = !flash.value
                session.flashOn = flash.value
                session.applyFlash()
            }, color = Color.White, fontSize = 15.sp)
        }
    }
}
