/*
 * The two kinds of recording: voice or video.
 */
package ru.privelor.app.ui.telegram

enum class TgRecordMode { Voice, Video }
