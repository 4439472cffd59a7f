package ru.privelor.app.ui.links

/** Превью ссылки: адрес, хост, заголовок, описание, картинка, favicon. */
data class AuraLinkPreview(
    val url: String,
    val host: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val faviconUrl: String?,
)
