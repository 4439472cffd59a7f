/*
 * Size tier for emoji-only text: Jumbo up to 3, Large up to 6, else Medium.
 */
package ru.privelor.app.data

enum class EmojiOnlyScale { None, Jumbo, Large, Medium }
