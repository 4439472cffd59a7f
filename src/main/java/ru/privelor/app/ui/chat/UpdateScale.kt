/*
 * Size levels used as UpdateIdea.scale: Large, Medium or Small.
 */
package ru.privelor.app.ui.chat

enum class UpdateScale { Large, Medium, Small }
