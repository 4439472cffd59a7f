/*
 * Draws the icons of the open chat's message menu, composer, camera and group drawer. Each public
 * composable passes a fixed label and one of three private shape painters to TgChatGlyph, which
 * sizes a Canvas and runs the painter with the caller's tint. No tint has a default here. Shapes
 * are placed as fractions of the canvas, so they follow its final size.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/*
 * Placeholder art of the open chat (message menu, recording, group drawer): each icon is one
 * solid shape in its tint, named for readers of the screen by its content description.
 */

@Composable
private fun TgChatGlyph(tint: Color, modifier: Modifier, label: String, draw: DrawScope.(Color) -> Unit) {
    // The caller's modifier comes first in the chain, so a size it already sets bounds the 22dp
    // one. AuraScreen reads this description when a test clicks an icon by its label.
    Canvas(modifier.size(22.dp).semantics { contentDescription = label }) { draw(tint) }
}

private fun DrawScope.disc(c: Color) = drawCircle(c, size.minDimension * 0.4f)

/**
 * Inset 20% on each side: on 22dp this gives a 13.2dp square starting 4.4dp in.
 */
private fun DrawScope.box(c: Color) =
    drawRect(c, Offset(size.width * 0.2f, size.height * 0.2f), Size(size.width * 0.6f, size.height * 0.6f))

/**
 * A right-pointing triangle with its tip at mid-height; close() draws the edge back to the first
 * corner.
 */
private fun DrawScope.arrow(c: Color) = drawPath(
    Path().apply {
        moveTo(size.width * 0.2f, size.height * 0.15f)
        lineTo(size.width * 0.85f, size.height * 0.5f)
        lineTo(size.width * 0.2f, size.height * 0.85f)
        close()
    },
    c,
)

@Composable
fun TgMenuReplyIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Ответить") { arrow(it) }

@Composable
fun TgMenuCopyIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Копировать") { box(it) }

@Composable
fun TgMenuEditIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Изменить") { box(it) }

@Composable
fun TgMenuPinIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Закрепление") { disc(it) }

@Composable
fun TgMenuForwardIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Переслать") { arrow(it) }

@Composable
fun TgMenuReadersIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Прочитали") { disc(it) }

/**
 * "Позвонить" also labels TgPhoneIcon, so AuraScreen.click on that text takes the first match in
 * tree order unless topmost is set.
 */
@Composable
fun TgMenuPhoneIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Позвонить") { disc(it) }

@Composable
fun TgMenuTrashIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Удалить") { box(it) }

@Composable
fun TgSendIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Отправить") { arrow(it) }

@Composable
fun TgCameraFlipIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Сменить камеру") { disc(it) }

@Composable
fun TgDrawerGearIcon(tint: Color, modifier: Modifier = Modifier) = TgChatGlyph(tint, modifier, "Настройки группы") { disc(it) }
