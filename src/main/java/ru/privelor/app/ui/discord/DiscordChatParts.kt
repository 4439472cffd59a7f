/*
 * Helpers for the chat screen that own no state: each one is handed the Compose state holders it
 * reads or writes. They cover crop-frame hit testing, ending a message edit, grouping the feed
 * (image albums, compact runs, day keys), moving the attach sheet, gallery permissions and
 * MediaStore loading, opening a round video note, and paging the GIF feed. The sheet helpers share
 * one TgAttachMotion. dragTgSheet changes its heightPx and transY during a drag, settleTgSheet
 * then closes the sheet or picks a height, and animateTgSheet animates to that height. The running
 * animation is kept in settleJob, so a new drag or settle cancels it. Gallery access goes from
 * requestMissingGalleryAccess to resetGallery, which loads the media on the IO dispatcher.
 */
package ru.privelor.app.ui.discord

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.ui.chat.AuraPlaybackGate
import kotlin.math.abs

internal fun setPhotoViewer(photoViewer: MutableState<ChatPhotoViewerState?>, value: ChatPhotoViewerState) {
    photoViewer.value = value
}

/** Which part of the crop frame a press at [pos] grabs: a corner, an edge, the inside, or none. */
internal fun hitCropHandle(pos: Offset, rect: Rect, cornerHit: Float, edgeHit: Float): CropHandle? {
    // A frame with zero or negative width or height returns null before any distance test is made.
    if (rect.width <= 0f || rect.height <= 0f) return null
    fun near(a: Float, b: Float, d: Float) = abs(a - b) <= d
    // Each flag tests one axis only. l is true anywhere in a vertical band of cornerHit around the
    // left line, even far above or below the frame, so only a pair of flags marks a corner.
    val l = near(pos.x, rect.left, cornerHit)
    val r = near(pos.x, rect.right, cornerHit)
    val t = near(pos.y, rect.top, cornerHit)
    val b = near(pos.y, rect.bottom, cornerHit)
    // The branches run in order, so corners win over edges and edges win over the inside. With
    // left 100, top 50 and cornerHit 24, a press at (110, 60) is near both left and top and gives
    // TopLeft. A press at (110, 200) sets only l and falls through to the edge tests.
    return when {
        l && t -> CropHandle.TopLeft
        r && t -> CropHandle.TopRight
        l && b -> CropHandle.BottomLeft
        r && b -> CropHandle.BottomRight
        // An edge needs the press between the frame's other two sides and within edgeHit of its
        // line. With left 100, edgeHit 16 and a frame spanning y 50..400, (90, 200) gives Left,
        // while (90, 500) matches no edge.
        pos.y in rect.top..rect.bottom && near(pos.x, rect.left, edgeHit) -> CropHandle.Left
        pos.y in rect.top..rect.bottom && near(pos.x, rect.right, edgeHit) -> CropHandle.Right
        pos.x in rect.left..rect.right && near(pos.y, rect.top, edgeHit) -> CropHandle.Top
        pos.x in rect.left..rect.right && near(pos.y, rect.bottom, edgeHit) -> CropHandle.Bottom
        // Inside the frame but away from every edge band, the press moves the whole frame. Outside
        // the frame it grabs nothing.
        rect.contains(pos) -> CropHandle.Move
        else -> null
    }
}

internal fun cancelMessageEdit(
    editingMessageId: MutableState<String?>,
    editDraft: MutableState<TextFieldValue>,
    editOriginal: MutableState<String>,
) {
    // All three edit holders are reset together, so no message id, draft text or original text is
    // left from the edit.
    editingMessageId.value = null
    editDraft.value = TextFieldValue()
    editOriginal.value = ""
}

/** The id of the message at feed row [index], or of the nearest message row after it. */
internal fun List<DiscordFeedRow>.messageIdNear(index: Int): String? {
    // An empty list has no row to look at. Otherwise the index is clamped into 0..lastIndex, so an
    // index past the end starts at the last row.
    if (isEmpty()) return null
    val start = index.coerceIn(0, lastIndex)
    // The search runs forward first and looks backward only when no message row lies at or after
    // start. For rows [date, Msg a, date, Msg b] and index 2 the result is b. For [Msg a, date,
    // date, date] and index 3 it falls back to a. With no message row at all it is null.
    return (start..lastIndex).firstNotNullOfOrNull { (this[it] as? DiscordFeedRow.Msg)?.message?.id }
        ?: (start downTo 0).firstNotNullOfOrNull { (this[it] as? DiscordFeedRow.Msg)?.message?.id }
}

/**
 * Photos sent together (one albumId, side by side) show as one album under their first message;
 * the others are hidden from the feed.
 */
internal fun List<AuraMessage>.buildImageAlbums(): ImageAlbumIndex {
    // heads is a LinkedHashMap, so it iterates in feed order; it maps each album's first message
    // id to the whole run. hidden collects the ids of the other messages in each run.
    val heads = LinkedHashMap<String, List<AuraMessage>>()
    val hidden = HashSet<String>()
    var i = 0
    while (i < size) {
        val m = this[i]
        val album = m.albumId
        var j = i + 1
        // Only an image with a non-blank albumId starts a run. The run goes on while the following
        // messages have that exact albumId and are images too, so any other message in between
        // ends it.
        if (!album.isNullOrBlank() && m.attachment?.kind == AttachmentKind.Image) {
            while (j < size && this[j].albumId == album && this[j].attachment?.kind == AttachmentKind.Image) j++
        }
        // A run of one is not an album, so a lone image with an albumId stays an ordinary message.
        // Example: images A1, A2, A3 with album x, then text T, give heads[A1] = [A1, A2, A3] and
        // hidden {A2, A3}, and i jumps to T.
        if (j - i > 1) {
            // toList copies the sublist, so the album is not a view that follows later changes to
            // this list.
            heads[m.id] = subList(i, j).toList()
            for (k in i + 1 until j) hidden += this[k].id
        }
        // i moves past the whole run, or on by one when no run started, so each message is tested
        // as a possible head only once.
        i = j
    }
    return ImageAlbumIndex(heads, hidden)
}

/** A message joins the one before it (no header) when the same author wrote it within 7 minutes. */
internal fun canCompactMessage(previous: AuraMessage?, message: AuraMessage): Boolean =
    previous != null && !previous.isSystem && !message.isSystem && message.replyTo == null &&
        previous.userId == message.userId && message.createdAt - previous.createdAt in 0..7 * 60_000L &&
        discordDayKey(previous.createdAt) == discordDayKey(message.createdAt)

/**
 * Days are compared as date strings in the default time zone, which SimpleDateFormat uses when
 * none is set. Locale.ROOT keeps the digits the same in every language. A new formatter is made on
 * each call, so no instance is shared between threads.
 */
internal fun discordDayKey(ms: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(java.util.Date(ms))

// ── The attach sheet's motion ──

internal fun animateTgSheet(tgMotion: TgAttachMotion, scope: CoroutineScope, target: Float, velocity: Float) {
    // Any running settle is cancelled so two animations never write heightPx at the same time. The
    // new job is stored so the next drag or settle can cancel it in turn.
    tgMotion.settleJob?.cancel()
    tgMotion.settleJob = scope.launch {
        // The spring starts from the current height with the given velocity and writes each
        // frame's value back into heightPx.
        Animatable(tgMotion.heightPx).animateTo(target, spring(stiffness = 500f), velocity) {
            tgMotion.heightPx = value
        }
    }
}

/** Moves the sheet by a drag of [dy] px: up grows it to the expanded height, down shrinks then slides it away. */
internal fun dragTgSheet(tgMotion: TgAttachMotion, dismissEnabled: MutableState<Boolean>, dy: Float): Float {
    // While dismissing is off, the sheet ignores drags, and a zero move changes nothing. The
    // return value is the part of dy that was used, which is 0 here.
    if (!dismissEnabled.value || dy == 0f) return 0f
    // A drag takes over from any settle animation that is still running.
    tgMotion.settleJob?.cancel()
    // top is never below halfPx, so the coerceIn below always gets a valid range, even when
    // expandedPx is the smaller value.
    val top = tgMotion.expandedPx.coerceAtLeast(tgMotion.halfPx)
    when {
        // The cases are tried in order. A sheet that has slid down comes back up first, a downward
        // drag at half height slides it away, and only otherwise does the height change. With
        // halfPx 600 and expandedPx 1200: at height 900, dy +50 shrinks it to 850; at 600, dy +50
        // sets transY to 50; then dy −80 brings transY back to 0, not below.
        dy < 0f && tgMotion.transY > 0f -> tgMotion.transY = (tgMotion.transY + dy).coerceAtLeast(0f)
        // A height within half a pixel of halfPx counts as half height here.
        dy > 0f && tgMotion.heightPx <= tgMotion.halfPx + 0.5f -> tgMotion.transY += dy
        else -> tgMotion.heightPx = (tgMotion.heightPx - dy).coerceIn(tgMotion.halfPx, top)
    }
    // The whole dy is reported as used, even when the clamp stopped the height at halfPx or top.
    return dy
}

/** After a drag: a sheet pulled far or flung down closes; otherwise it settles at half or full height. */
internal fun settleTgSheet(
    tgMotion: TgAttachMotion,
    density: Density,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    dismissEnabled: MutableState<Boolean>,
    selected: MutableState<List<Uri>>,
    galleryPreview: MutableState<ChatPhotoViewerState?>,
    velocityY: Float,
) {
    // The fling speed is 1200 dp converted to px. It is compared with velocityY, which is positive
    // for downward motion.
    val fling = with(density) { 1200.dp.toPx() }
    // The sheet closes when it has slid down more than 30% of halfPx, or has slid at all and was
    // flung down fast. With halfPx 600 the first case needs transY above 180.
    if (tgMotion.transY > tgMotion.halfPx * 0.3f || (tgMotion.transY > 0f && velocityY > fling)) {
        dismissSheet(onDismiss, dismissEnabled, selected, galleryPreview)
        return
    }
    // A slide that did not close animates back to 0 over 220 ms. This runs as its own job, not
    // settleJob, so it continues alongside the height settle below.
    if (tgMotion.transY > 0f) {
        scope.launch {
            Animatable(tgMotion.transY).animateTo(0f, tween(220, easing = FastOutSlowInEasing)) { tgMotion.transY = value }
        }
    }
    // Fast flings choose by direction: up goes to full height and down goes to half. A slower
    // release goes to the nearer of the two heights. With halfPx 600 and expandedPx 1200, mid is
    // 900, so a slow release at 950 expands.
    val mid = (tgMotion.halfPx + tgMotion.expandedPx) / 2f
    val target = when {
        velocityY < -fling -> tgMotion.expandedPx
        velocityY > fling -> tgMotion.halfPx
        tgMotion.heightPx > mid -> tgMotion.expandedPx
        else -> tgMotion.halfPx
    }
    // A target of 1 px or less starts no animation. The velocity is negated because heightPx grows
    // as the finger moves up, while velocityY is positive downward.
    if (target > 1f) animateTgSheet(tgMotion, scope, target, -velocityY)
}

internal fun dismissSheet(
    onDismiss: () -> Unit,
    dismissEnabled: MutableState<Boolean>,
    selected: MutableState<List<Uri>>,
    galleryPreview: MutableState<ChatPhotoViewerState?>,
) {
    // While dismissing is off, nothing happens, and the pick is not cleared either.
    if (!dismissEnabled.value) return
    // The pick and the open preview are cleared before onDismiss, so nothing picked or previewed
    // outlasts the sheet.
    selected.value = emptyList()
    galleryPreview.value = null
    onDismiss()
}

/** A released drag of the plain sheet: past 120 dp it closes, otherwise it springs back. */
internal fun settleOrDismiss(
    scope: CoroutineScope,
    dismissEnabled: MutableState<Boolean>,
    density: Density,
    dragY: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    selected: MutableState<List<Uri>>,
) {
    // The 120 dp check applies only while dismissing is on. Otherwise even a long drag springs
    // back to 0 over 200 ms. Closing here clears the pick before onDismiss.
    if (dismissEnabled.value && dragY.value > with(density) { 120.dp.toPx() }) {
        selected.value = emptyList()
        onDismiss()
    } else {
        scope.launch { dragY.animateTo(0f, tween(200)) }
    }
}

internal fun selectDockMode(
    onGifModeChange: ((Boolean) -> Unit)?,
    dockModeLocal: MutableState<TgEmojiDockMode>,
    mode: TgEmojiDockMode,
) {
    // The local mode is set first. The callback, when there is one, gets true only for the Gif
    // mode, so a switch between two other modes reports false.
    dockModeLocal.value = mode
    onGifModeChange?.invoke(mode == TgEmojiDockMode.Gif)
}

/** Hands the picked media on and closes the sheet; nothing happens with nothing picked. */
internal fun confirmSelection(onPickUris: (List<Uri>) -> Unit, onDismiss: () -> Unit, selected: MutableState<List<Uri>>) {
    // The pick is read and cleared before the callbacks run, so onPickUris receives the list while
    // the selection already reads empty.
    val uris = selected.value
    if (uris.isEmpty()) return
    selected.value = emptyList()
    onPickUris(uris)
    onDismiss()
}

// The sheet waits for a measured height and screen above these before it slides in.
internal fun sheetHeightFilter(): Float = 0f
internal fun screenFilter(): Float = 0f

/**
 * Each of these three runs a backdrop fade on this Animatable. The two effect objects are built
 * and invoked at once, and showBackdropTelegram passes 300 to fadeBackdropIn.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.showBackdrop() = BackdropFadeInEffect(this)()
internal suspend fun Animatable<Float, AnimationVector1D>.showBackdropTelegram() = fadeBackdropIn(this, 300)
internal suspend fun Animatable<Float, AnimationVector1D>.hideBackdrop() = BackdropFadeOutEffect(this)()

// ── The gallery of the attach sheet ──

private fun galleryPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= 33) {
        // From API 33, images and videos have separate media permissions. Older versions use the
        // single storage read permission.
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * Returns the permissions of this Android version that are not yet granted, in the order
 * galleryPermissions lists them.
 */
internal fun missingGalleryPerms(context: Context): List<String> =
    galleryPermissions().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

/** Asks for the gallery permissions still missing; the launcher's result reloads the gallery. */
internal fun requestMissingGalleryAccess(
    videoPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    permissionOk: MutableState<Boolean>,
    videoOk: MutableState<Boolean>,
    gallery: MutableState<List<GalleryMedia>>,
    galleryHasMore: MutableState<Boolean>,
    galleryLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    videoPermRequested: MutableState<Boolean>,
) {
    // With nothing missing, no request is shown and the gallery reloads at once.
    val missing = missingGalleryPerms(context)
    if (missing.isEmpty()) {
        resetGallery(context, permissionOk, videoOk, gallery, galleryHasMore, galleryLoading, scope)
        return
    }
    // On API 33+, when only video access is missing, it is asked for alone through the
    // single-permission launcher and videoPermRequested is set. Any other gap asks for every
    // missing permission together.
    if (Build.VERSION.SDK_INT >= 33 && missing == listOf(Manifest.permission.READ_MEDIA_VIDEO)) {
        videoPermRequested.value = true
        videoPermLauncher.launch(Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        permLauncher.launch(missing.toTypedArray())
    }
}

/** Reads the permissions again and reloads the gallery from the start. */
internal fun resetGallery(
    context: Context,
    permissionOk: MutableState<Boolean>,
    videoOk: MutableState<Boolean>,
    gallery: MutableState<List<GalleryMedia>>,
    galleryHasMore: MutableState<Boolean>,
    galleryLoading: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // permissionOk is true when at least one gallery permission is granted, so photos without
    // video access still open the gallery. Below API 33 that permission is never in the list, so
    // videoOk is always true there.
    val missing = missingGalleryPerms(context)
    permissionOk.value = missing.size < galleryPermissions().size
    videoOk.value = Manifest.permission.READ_MEDIA_VIDEO !in missing
    // Without any access, the gallery is emptied and no load starts.
    if (!permissionOk.value) {
        gallery.value = emptyList()
        galleryHasMore.value = false
        return
    }
    galleryLoading.value = true
    scope.launch {
        // The load runs on the IO dispatcher. Any exception it throws gives an empty gallery, and
        // galleryLoading is cleared after either outcome.
        gallery.value = withContext(Dispatchers.IO) { runCatching { loadMoreGalleryUntilFull(context) }.getOrDefault(emptyList()) }
        galleryHasMore.value = false
        galleryLoading.value = false
    }
}

/** Photos and videos of the device, newest first (at most 300). */
internal fun loadGalleryMedia(context: Context): List<GalleryMedia> {
    // query reads one MediaStore collection, newest first by DATE_ADDED, and stops after 300 rows.
    fun query(uri: Uri, video: Boolean): List<GalleryMedia> {
        // The column order is fixed: _ID at 0, DATE_ADDED at 1 and, for videos only, DURATION at
        // 2. The getLong indexes below rely on this order.
        val cols = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DATE_ADDED)
            if (video) add(MediaStore.Video.VideoColumns.DURATION)
        }.toTypedArray()
        // A null cursor gives an empty list through orEmpty. use closes the cursor once reading
        // ends.
        return context.contentResolver.query(uri, cols, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
            buildList {
                // The limit is checked against the list being built, so at most 300 rows are taken
                // from each collection.
                while (c.moveToNext() && size < 300) {
                    add(
                        GalleryMedia(
                            uri = ContentUris.withAppendedId(uri, c.getLong(0)),
                            isVideo = video,
                            durationMs = if (video) c.getLong(2) else 0L,
                            sortAt = c.getLong(1),
                        ),
                    )
                }
            }
        }.orEmpty()
    }
    // Up to 300 images and 300 videos are merged, sorted by DATE_ADDED and cut back to 300, so the
    // result holds the 300 newest items of both kinds together.
    return (query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false) + query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true))
        .sortedByDescending { it.sortAt }
        .take(300)
}

// ── Round video notes ──

/** Opens a round note full size from where it sits in the feed and starts it. */
internal fun openViewer(
    uploading: Boolean,
    localUri: String,
    place: FloatArray,
    coroutineScope: CoroutineScope,
    expanded: MutableState<Boolean>,
    fromCenter: MutableState<Offset>,
    fromSide: MutableFloatState,
    closing: MutableState<Boolean>,
    progress: MutableFloatState,
    player: MutableState<ExoPlayer?>,
    context: Context,
    soundKey: Any,
    played: State<() -> Unit>,
    reveal: Animatable<Float, AnimationVector1D>,
) {
    // Nothing happens while the note uploads, when it has no local file, or when it is already
    // open, so a second tap cannot open it twice.
    if (uploading || localUri.isBlank() || expanded.value) return
    // place[0] and place[1] become the starting centre, and place[2] becomes the starting side.
    fromCenter.value = Offset(place[0], place[1])
    fromSide.floatValue = place[2]
    closing.value = false
    expanded.value = true
    // An existing player is reused. Otherwise a new one is built on the application context,
    // prepared and set to play once, then stored in player and reported through played. If
    // building throws, runCatching gives null and the function returns before anything plays.
    val p = player.value ?: runCatching {
        ExoPlayer.Builder(context.applicationContext).build().apply {
            setMediaItem(mediaPlayItem(context, localUri))
            repeatMode = Player.REPEAT_MODE_OFF
            prepare()
            playWhenReady = true
        }
    }.getOrNull()?.also {
        player.value = it
        played.value()
    } ?: return
    // A note that has finished starts again from the beginning, and the shown progress is reset to
    // match.
    if (p.playbackState == Player.STATE_ENDED) {
        p.seekTo(0L)
        progress.floatValue = 0f
    }
    // claim receives soundKey and a callback that pauses whatever player is in the holder at the
    // time the callback runs.
    AuraPlaybackGate.claim(soundKey) { player.value?.pause() }
    p.play()
    // The reveal snaps to 0 first, so the opening animation always runs in full over 280 ms.
    coroutineScope.launch {
        reveal.snapTo(0f)
        reveal.animateTo(1f, tween(280, easing = FastOutSlowInEasing))
    }
}

// ── GIF feed ──

/**
 * Loads the first page (reset) or the next one of the GIF feed: search text, else the category.
 * Each call cancels the previous job first, so an older response can never overwrite a newer one.
 */
internal fun loadGifs(
    scope: CoroutineScope,
    loadJob: MutableState<Job>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    gifs: MutableState<List<AuraApi.GifItem>>,
    page: MutableIntState,
    hasNext: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    query: State<String>,
    categoryQuery: State<String?>,
    reset: Boolean,
) {
    loadJob.value.cancel()
    loadJob.value = scope.launch {
        // A reset clears the list, the error and the paging before loading, so old GIFs disappear
        // at once. An append only raises loadingMore.
        if (reset) {
            loading.value = true
            error.value = null
            gifs.value = emptyList()
            page.intValue = 1
            hasNext.value = false
        } else {
            loadingMore.value = true
        }
        // The page comes back from the server's reply rather than being counted locally.
        val next = if (reset) 1 else page.intValue + 1
        // Typed text wins. Blank text falls back to the category, or to an empty query when there
        // is none. Example: "  cats " sends "cats"; "  " with category "love" sends "love".
        val q = query.value.trim().ifBlank { categoryQuery.value.orEmpty() }
        // loadGifPage runs on IO and returns a Result. A success replaces the list (reset) or
        // appends to it, and takes page and hasNext from the reply.
        withContext(Dispatchers.IO) { loadGifPage(q, next) }.fold(
            onSuccess = { data ->
                gifs.value = if (reset) data.items else gifs.value + data.items
                page.intValue = data.page
                hasNext.value = data.hasNext
                error.value = null
            },
            // If an append fails, the GIFs already shown stay and no error is set.
            onFailure = { e ->
                if (reset) error.value = if (e.message == "klipy_not_configured") "GIF пока не настроены на сервере" else "Не удалось загрузить GIF"
            },
        )
        // Both flags are cleared after either outcome, whichever one this call raised.
        loading.value = false
        loadingMore.value = false
    }
}
