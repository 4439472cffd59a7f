package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.roundToInt
import ru.privelor.app.data.AuraApi

private val AttachTabLabels = mapOf(
    AttachTab.Photo to "Фото",
    AttachTab.Gif to "GIF",
    AttachTab.Audio to "Аудио",
    AttachTab.Poll to "Опрос",
)

/**
 * The composer's attach sheet: the gallery (several photos and videos with a caption, a picked
 * photo can be cropped), GIFs, an audio file, a poll. It slides up over a backdrop; a drag down or a
 * tap on the backdrop closes it.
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

    val openings = remember { mutableIntStateOf(0) }
    LaunchedEffect(visible) {
        if (visible) openings.intValue++
        composerAttachSheetEffect(
            visible, dragY, tgMotion, false, backdropAlpha, animY, density, dismissEnabled, sheetReady, mounted, tab,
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
    if (!mounted.value) return

    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f * backdropAlpha.value)).clickable(onClick = dismiss),
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset { IntOffset(0, (animY.value + dragY.value).roundToInt()) }
                .onSizeChanged { sheetHeightPx.floatValue = it.height.toFloat() }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(DiscordColors.Sheet),
        ) {
            Box(
                Modifier.fillMaxWidth().height(24.dp).pointerInput(Unit, VerticalDragHandler(
                    scope, dismissEnabled, density, dragY, onDismiss, selected, with(density) { 320.dp.toPx() },
                )),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(DiscordColors.TextMuted))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                val icons = mapOf(
                    AttachTab.Photo to ComposableSingletonsComposerAttachSheetKt.lambda829074948,
                    AttachTab.Gif to ComposableSingletonsComposerAttachSheetKt.lambda19293039,
                    AttachTab.Audio to ComposableSingletonsComposerAttachSheetKt.lambda399711077,
                    AttachTab.Poll to ComposableSingletonsComposerAttachSheetKt.lambda749538418,
                )
                AttachTab.entries.forEach { t ->
                    val tone = if (tab.value == t) DiscordColors.Accent else DiscordColors.TextMuted
                    Column(Modifier.clickable { tab.value = t }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        icons.getValue(t)(tone)
                        Text(AttachTabLabels.getValue(t), color = tone, fontSize = 12.sp)
                    }
                }
            }
            // Each opening starts the panes afresh (a GIF being sent, a half-filled poll).
            Box(Modifier.fillMaxWidth().height(360.dp)) { key(openings.intValue) {
                when (tab.value) {
                    AttachTab.Photo -> GalleryPane(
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
                    )
                    AttachTab.Gif -> GifPickPane(
                        telegramStyle = false,
                        bottomInset = 0.dp,
                        onPick = { gif ->
                            onPickGif(gif)
                            onDismiss()
                        },
                        embedded = true,
                    )
                    AttachTab.Audio -> Text(
                        "Выбрать аудиофайл",
                        Modifier.align(Alignment.Center).clickable { audioLauncher.launch("audio/*") }.padding(16.dp),
                        color = DiscordColors.Accent,
                        fontSize = 16.sp,
                    )
                    AttachTab.Poll -> PollForm { q, options ->
                        onCreatePoll(q, options, 0)
                        onDismiss()
                    }
                }
            } }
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
) {
    Column(Modifier.fillMaxSize()) {
        if (!permissionOk) {
            Text("Нет доступа к галерее", Modifier.padding(16.dp), color = DiscordColors.TextMuted, fontSize = 14.sp)
            Text("Разрешить", Modifier.clickable(onClick = onAskAccess).padding(16.dp), color = DiscordColors.Accent, fontSize = 15.sp)
            return@Column
        }
        val content = PhotoGridItemContent5(gallery, selected, 0xFF5865F2, onToggle) { uri, _ -> onPreview(uri) }
        val keyOf = PhotoGridKeyLookup2({ it.uri.toString() }, gallery)
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth()) {
            items(
                count = gallery.size,
                key = { keyOf(it) ?: it },
                span = PhotoGridSpanLookup3({ _, _ -> GridItemSpan(1) }, gallery),
                contentType = PhotoGridContentTypeLookup4({ if (it.isVideo) "video" else "photo" }, gallery),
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

@Composable
private fun PollForm(onCreate: (String, List<String>) -> Unit) {
    val question = remember { mutableStateOf("") }
    val options = remember { mutableStateOf(listOf("", "")) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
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
                Text("Добавить вариант", Modifier.clickable { options.value = options.value + "" }.padding(8.dp), color = DiscordColors.TextMuted)
            }
            Text("Создать опрос", Modifier.clickable { onCreate(question.value, options.value) }.padding(8.dp), color = DiscordColors.Accent)
        }
    }
}
