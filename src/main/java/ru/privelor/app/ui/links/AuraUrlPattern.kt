package ru.privelor.app.ui.links

/** A web link in message text; group 1 is the whole link. */
val auraUrlPattern = Regex("""(https?://[^\s<>"]+)""", RegexOption.IGNORE_CASE)
