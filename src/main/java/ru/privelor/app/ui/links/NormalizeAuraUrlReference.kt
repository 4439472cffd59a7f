package ru.privelor.app.ui.links

/** Ссылка на [normalizeAuraUrl] для нормализации найденных URL. */
internal val normalizeAuraUrlReference = ::normalizeAuraUrl
