package ru.privelor.app.ui.discord

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** An image as a JPEG data URL, its longer side at most [maxSide] px; null when it can't be read. */
private fun uriToScaledJpegDataUrl(context: Context, uri: Uri, maxSide: Int, quality: Int): String? = runCatching {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
    val scaled = if (scale >= 1f) bitmap else {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    }
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/** A profile picture for upload: 512 px. */
fun uriToJpegDataUrl(context: Context, uri: Uri): String? = uriToScaledJpegDataUrl(context, uri, 512, 88)

/** A photo attached to an idea: 1280 px, so details stay readable. */
fun uriToIdeaImageDataUrl(context: Context, uri: Uri): String? = uriToScaledJpegDataUrl(context, uri, 1280, 82)
