/*
 * Describes an uploaded chat file; thumbnail, duration and dimensions default to absent or zero.
 */
package ru.privelor.app.data

data class ChatUploadResult(
    val url: String,
    val name: String,
    val mime: String,
    val size: Long,
    val thumbUrl: String? = null,
    val durationSec: Double = 0.0,
    val width: Int = 0,
    val height: Int = 0,
)
