/*
 * Shows chat video attachments in Compose. Helper functions turn a raw attachment string into a
 * Uri and a Media3 MediaItem, and VideoPoster shows a still frame, either decoded locally or
 * loaded through Coil. ChatVideoPlayer shows only that poster with a play badge while inactive;
 * when active it builds an ExoPlayer drawn into a FitVideoTextureView. Playback state lives in
 * Compose MutableState objects that are written both by a 200 ms polling loop and by
 * ChatVideoPlayerListener. MediaMetadataRetriever helpers at the end supply thumbnails and
 * rotation-aware aspect ratios.
 */
package ru.privelor.app.ui.discord

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.privelor.app.data.ChatMediaThumbs
import ru.privelor.app.data.absoluteMediaUrl
import java.io.File

fun looksLikeVideoUrl(raw: String?): Boolean {
    if (raw.isNullOrBlank()) return false
    val s = raw.trim().lowercase()
    // This check runs before the query is stripped, because content Uris are matched on their path
    // text rather than on an extension.
    if (s.startsWith("content://") && s.contains("/video")) return true
    val path = s.substringBefore('?').substringBefore('#')
    return path.endsWith(".mp4") || path.endsWith(".mov") || path.endsWith(".m4v") ||
        path.endsWith(".mkv") || path.endsWith(".avi") || path.endsWith(".3gp") ||
        path.endsWith(".webm") || path.endsWith(".mpeg") || path.endsWith(".mpg")
}

fun mediaPlayUri(raw: String): Uri {
    // absoluteMediaUrl may expand a relative server path; when it returns null, the raw string is
    // used unchanged.
    val str = raw.let { absoluteMediaUrl(it) ?: it }
    return when {
        str.startsWith("content:", true) || str.startsWith("http", true) ||
            str.startsWith("file:", true) -> Uri.parse(str)
        str.startsWith("/") -> Uri.fromFile(File(str))
        else -> Uri.parse(str)
    }
}

fun mediaPlayItem(context: Context, raw: String): MediaItem {
    val uri = mediaPlayUri(raw)
    // Any exception from getType is turned into null, so it is handled the same way as an unknown
    // type.
    val resolved = runCatching { context.contentResolver.getType(uri) }.getOrNull()
    // MP4 is assumed only when the extension check says video. Otherwise the item is built with no
    // MIME type at all.
    val mime = resolved ?: if (looksLikeVideoUrl(raw)) MimeTypes.VIDEO_MP4 else null
    return MediaItem.Builder()
        .setUri(uri)
        .also { if (!mime.isNullOrBlank()) it.setMimeType(mime) }
        .build()
}

/**
 * Only content: and file: Uris take the local path: produceState decodes a frame on the IO
 * dispatcher, and a separate effect reads the display aspect from metadata. Until a local bitmap
 * arrives, or if none does, Coil loads the data, grabbing the frame at 800 ms unless asImage marks
 * the data as an image already. onAspect can be called from both the local path and the Coil path.
 */
@Composable
fun VideoPoster(
    data: Any,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    onAspect: ((Float) -> Unit)? = null,
    asImage: Boolean = false
) {
    val ctx = LocalContext.current
    // Data that is neither a Uri nor a String gets no local Uri and is handed to Coil only.
    val uri = when (data) {
        is Uri -> data
        is String -> if (data.isBlank()) null else runCatching { Uri.parse(data) }.getOrNull()
        else -> null
    }?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == ContentResolver.SCHEME_FILE }
    // Keyed on uri so that a new source restarts the decode. The initial null means the Coil
    // branch renders first.
    val localFrame by produceState<ImageBitmap?>(null, uri) {
        value = if (uri != null) {
            withContext(Dispatchers.IO) { videoPosterLocalBitmap(ctx, uri) }
        } else null
    }
    LaunchedEffect(uri) {
        if (uri == null) return@LaunchedEffect
        val ar = withContext(Dispatchers.IO) { videoDisplayAspect(ctx, uri) }
        if (ar != null) onAspect?.invoke(ar)
    }
    // The delegated value is copied into a local so that the null check smart-casts.
    val local = localFrame
    if (local != null) {
        Image(
            bitmap = local,
            contentDescription = null,
            contentScale = contentScale,
            modifier = modifier.background(Color(0xFF111214)),
        )
        return
    }
    val model: Any = when (data) {
        is String -> absoluteMediaUrl(data) ?: data
        else -> data
    }
    val req = ImageRequest.Builder(ctx)
        .data(model)
        .crossfade(true)
        .apply { if (!asImage) videoFrameMillis(800L) }
        .build()
    AsyncImage(
        model = req,
        contentDescription = null,
        contentScale = contentScale,
        modifier = modifier.background(Color(0xFF111214)),
        onSuccess = { state ->
            val size = state.painter.intrinsicSize
            if (size.width > 0f && size.height > 0f) {
                // Example: a 1920x1080 result gives 1.78, which is reported; 100x1000 gives 0.1,
                // which is ignored. This is the same 0.2 to 5 bound that videoDisplayAspect uses.
                val ar = size.width / size.height
                if (ar in 0.2f..5f) onAspect?.invoke(ar)
            }
        },
    )
}

/**
 * An inactive call never creates a player: it returns after drawing the poster and badge, and a
 * tap only calls onTap. An active call creates one ExoPlayer per uri. A polling loop and a
 * listener keep duration, position, playing state, aspect and first-frame state current for the
 * overlay controls.
 */
@Composable
fun ChatVideoPlayer(
    url: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
) {
    val context = LocalContext.current
    val uri = remember(url) { mediaPlayUri(url) }
    var showChrome by remember(url) { mutableStateOf(true) }
    if (!active) {
        val ia = remember { MutableInteractionSource() }
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(interactionSource = ia, indication = null, onClick = onTap),
            contentAlignment = Alignment.Center,
        ) {
            // A stored thumbnail from ChatMediaThumbs is shown as a plain image. Without one, the
            // video url itself goes to VideoPoster, which extracts a frame from it.
            val poster = ChatMediaThumbs.poster(url)
            VideoPoster(
                data = poster ?: url,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                asImage = poster != null,
            )
            VideoPlayBadge()
        }
        return
    }
    val poster = remember(url) { ChatMediaThumbs.poster(url) }
    // Set once the player has rendered its first frame; the poster covers the video until then.
    val firstFrameState = remember(uri) { mutableStateOf(false) }
    var firstFrame by firstFrameState
    val playingState = remember(uri) { mutableStateOf(true) }
    var playing by playingState
    // Starts at 16:9 until the real size is known.
    val aspectState = remember(uri) { mutableFloatStateOf(16f / 9f) }
    var aspect by aspectState
    var durationMs by remember(uri) { mutableLongStateOf(0L) }
    var positionMs by remember(uri) { mutableLongStateOf(0L) }
    var scrubbing by remember { mutableStateOf(false) }
    var scrubMs by remember { mutableFloatStateOf(0f) }
    // The buffer settings follow DefaultLoadControl's argument order: at least 500 ms and at most
    // 20 s buffered, with playback starting after 250 ms, or after 500 ms following a rebuffer.
    val player = remember(uri) {
        ExoPlayer.Builder(context.applicationContext)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(500, 20_000, 250, 500)
                    .build(),
            )
            .build().apply {
                // Built from url, which is the same source that uri was derived from.
                setMediaItem(mediaPlayItem(context, url))
                prepare()
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
            }
    }
    DisposableEffect(player) {
        // Leaving the viewer (or another video) releases this player and its sound.
        val listener = ChatVideoPlayerListener(player, playingState, aspectState, firstFrameState)
        player.addListener(listener)
        // Seeds the aspect when the size is already known. Unknown sizes return 0f and are
        // filtered out.
        displayAspectRatio(player.videoSize).takeIf { it > 0.01f }?.let { aspect = it }
        ChatVideoPlayerDisposable(player, listener)
    }
    LaunchedEffect(player) {
        while (isActive) {
            // Media3 reports a negative duration while it is unknown, so this clamp makes the
            // label show 0:00.
            durationMs = player.duration.coerceAtLeast(0L)
            // Position is frozen while the user drags, so the slider does not jump back under
            // their finger.
            if (!scrubbing) positionMs = player.currentPosition.coerceAtLeast(0L)
            playing = player.isPlaying
            delay(200L)
        }
    }
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interaction, indication = null) { showChrome = !showChrome; onTap() },
        contentAlignment = Alignment.Center,
    ) {
        // key(uri) replaces the view when the source changes, so the factory attaches a fresh
        // TextureView to the new player.
        key(uri) {
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        addView(
                            FitVideoTextureView(ctx).apply { player.setVideoTextureView(this) },
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER,
                            ),
                        )
                    }
                },
                update = { fl -> (fl.getChildAt(0) as FitVideoTextureView).videoAspect = aspect },
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (!firstFrame && !poster.isNullOrBlank()) {
            VideoPoster(
                data = poster,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                asImage = true,
            )
        }
        // Hidden until the first frame, so no play button shows during the initial load. After a
        // tap, playing changes only when the next poll or listener callback reads it.
        if (!playing && firstFrame) {
            val playInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(interactionSource = playInteraction, indication = null) { player.play() },
                contentAlignment = Alignment.Center,
            ) { VideoPlayIcon(color = Color.White, modifier = Modifier.size(28.dp)) }
        }
        if (showChrome) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(start = 12.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatPlayerTime(if (scrubbing) scrubMs.toLong() else positionMs),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                // When the duration is 0 the upper bound becomes 1, which keeps the range from
                // being empty. On release the player seeks, and positionMs is set at once so the
                // thumb stays put until the next poll.
                Slider(
                    value = if (scrubbing) scrubMs else positionMs.toFloat(),
                    onValueChange = { scrubbing = true; scrubMs = it },
                    onValueChangeFinished = {
                        player.seekTo(scrubMs.toLong()); positionMs = scrubMs.toLong(); scrubbing = false
                    },
                    valueRange = 0f..(durationMs.toFloat().coerceAtLeast(1f)),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.28f),
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
                Text(
                    text = formatPlayerTime(durationMs),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Semi-transparent round badge used over inactive posters.
 */
@Composable
fun VideoPlayBadge(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) { VideoPlayIcon(Color.White, modifier = Modifier.size(22.dp)) }
}

@Composable
private fun VideoPlayIcon(color: Color, modifier: Modifier = Modifier) {
    // Draws a right-pointing triangle whose corners sit at fixed fractions of the canvas size, so
    // it scales to any modifier size.
    Canvas(modifier = modifier) {
        val path = Path().apply {
            moveTo(size.width * 0.32f, size.height * 0.22f)
            lineTo(size.width * 0.82f, size.height * 0.50f)
            lineTo(size.width * 0.32f, size.height * 0.78f)
            close()
        }
        drawPath(path, color)
    }
}

/**
 * Example: 125400 ms gives 125 s, shown as "2:05". Minutes never roll over into hours, so 3700 s
 * shows as "61:40".
 */
private fun formatPlayerTime(ms: Long): String {
    val total = (ms / 1000L).coerceAtLeast(0L).toInt()
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * Example: 1440x1080 with a pixel ratio of 1.333 gives about 1920/1080, or 1.78. A ratio of 0.01
 * or less is treated as square pixels, and an unknown size returns 0.
 */
internal fun displayAspectRatio(videoSize: VideoSize): Float {
    if (videoSize.width <= 0 || videoSize.height <= 0) return 0f
    val px = videoSize.pixelWidthHeightRatio.takeIf { it > 0.01f } ?: 1f
    return videoSize.width * px / videoSize.height
}

/**
 * Asks the platform for a thumbnail first. On Android Q and later that is loadThumbnail bounded to
 * 512x512; on older versions it is a MediaStore mini thumbnail, looked up only when the last path
 * segment is a numeric id. If that fails, it falls back to decoding a frame, and any failure
 * returns null.
 */
internal fun loadLocalVideoBitmap(context: Context, uri: Uri): Bitmap? {
    var bitmap: Bitmap? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { context.contentResolver.loadThumbnail(uri, Size(512, 512), null) }
            .getOrNull()?.let { return it }
    } else {
        uri.lastPathSegment?.toLongOrNull()?.let { id ->
            runCatching {
                MediaStore.Video.Thumbnails.getThumbnail(
                    context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null,
                )
            }.getOrNull()?.let { return it }
        }
    }
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(context, uri)
        // Asks for the sync frame closest to 0.8 s, and falls back to whatever default frame the
        // retriever returns.
        bitmap = mmr.getFrameAtTime(800_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: mmr.getFrameAtTime()
    } catch (_: Exception) {
        bitmap = null
    } finally {
        runCatching { mmr.release() }
    }
    return bitmap
}

/**
 * Reads width, height and rotation from metadata. A rotation of 90 or 270 swaps the ratio:
 * 1920x1080 rotated 90 gives 0.5625. Missing sizes, ratios outside 0.2 to 5, and errors all return
 * null.
 */
fun videoDisplayAspect(context: Context, uri: Uri): Float? {
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(context, uri)
        val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toFloatOrNull() ?: 0f
        val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toFloatOrNull() ?: 0f
        if (w <= 0f || h <= 0f) null else {
            val rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            val ratio = if (rot == 90 || rot == 270) h / w else w / h
            if (ratio in 0.2f..5f) ratio else null
        }
    } catch (_: Exception) {
        null
    } finally {
        // Release is wrapped so that a failure while releasing cannot replace the value already
        // being returned.
        runCatching { mmr.release() }
    }
}
