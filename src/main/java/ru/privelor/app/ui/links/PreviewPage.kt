package ru.privelor.app.ui.links

/** Загруженная страница: финальный URL и её html. */
internal data class PreviewPage(val finalUrl: String, val html: String)
