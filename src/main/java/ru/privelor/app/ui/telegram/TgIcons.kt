/*
 * Draws the tab, settings navigation, profile and composer icons. Each public composable fixes a
 * content description and a default tint, and hands one of four private shape painters to TgGlyph.
 * TgGlyph sizes a Canvas and runs the painter with the tint. Many icons share a shape and differ
 * only in label and default colour. Those labels are the texts AuraScreen matches when tests find
 * or tap these icons.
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
 * Placeholder art of the Telegram-like look: each icon is one solid shape in its tint, named for
 * readers of the screen by its content description.
 */

@Composable
private fun TgGlyph(tint: Color, modifier: Modifier, label: String, draw: DrawScope.(Color) -> Unit) {
    // Sizing and labelling match the chat icons' glyph: the caller's modifier comes first, so a
    // size set there bounds the 22dp.
    Canvas(modifier.size(22.dp).semantics { contentDescription = label }) { draw(tint) }
}

/**
 * The radius is 40% of the shorter side and the disc is centred. On 22dp the disc is 17.6dp
 * across, and it stays round on a non-square canvas.
 */
private fun DrawScope.dot(c: Color) = drawCircle(c, size.minDimension * 0.4f)

/**
 * A 15% inset with sides at 70% gives a 15.4dp square 3.3dp in on 22dp, slightly larger than the
 * chat icons' box.
 */
private fun DrawScope.square(c: Color) =
    drawRect(c, Offset(size.width * 0.15f, size.height * 0.15f), Size(size.width * 0.7f, size.height * 0.7f))

private fun DrawScope.triangleRight(c: Color) = drawPath(
    Path().apply {
        moveTo(size.width * 0.2f, size.height * 0.15f)
        lineTo(size.width * 0.85f, size.height * 0.5f)
        lineTo(size.width * 0.2f, size.height * 0.85f)
        close()
    },
    c,
)

/**
 * A horizontal strip 80% wide and 20% high, centred vertically. On 22dp it measures 17.6 by 4.4dp.
 */
private fun DrawScope.bar(c: Color) =
    drawRect(c, Offset(size.width * 0.1f, size.height * 0.4f), Size(size.width * 0.8f, size.height * 0.2f))

/**
 * A default tint is used only when the caller omits it. Tint is the first parameter, so a
 * positional call such as TgVideoNoteIcon(color) sets it.
 */
@Composable
fun TgTabChatsIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Чаты") { dot(it) }

@Composable
fun TgTabProfileIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Профиль") { dot(it) }

/**
 * "Настройки" also labels TgProfileSettingsIcon. If both are on screen, AuraScreen.click picks the
 * first in tree order unless topmost is set.
 */
@Composable
fun TgTabSettingsIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Настройки") { square(it) }

@Composable
fun TgMoreIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Ещё") { bar(it) }

@Composable
fun TgSettingsMoreIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Меню") { bar(it) }

@Composable
fun TgSettingsMoreAccountIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Аккаунт") { dot(it) }

/**
 * This is the only icon whose default tint is TelegramColors.Danger.
 */
@Composable
fun TgSettingsMoreLogoutIcon(tint: Color = TelegramColors.Danger, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Выйти") { triangleRight(it) }

/**
 * The navigation icons all draw the same square, so their default colours and labels are what set
 * them apart.
 */
@Composable
fun TgNavBellIcon(tint: Color = Color(0xFFE5534B), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Уведомления") { square(it) }

@Composable
fun TgNavAppearanceIcon(tint: Color = Color(0xFF3FA9F5), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Оформление") { square(it) }

@Composable
fun TgNavMonitorIcon(tint: Color = Color(0xFF45B36B), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Устройства") { square(it) }

@Composable
fun TgNavStorageIcon(tint: Color = Color(0xFFF0A23B), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Память") { square(it) }

@Composable
fun TgNavMicIcon(tint: Color = Color(0xFF8774E1), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Голос") { square(it) }

@Composable
fun TgNavInfoIcon(tint: Color = Color(0xFF5AA0D8), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Сведения") { square(it) }

@Composable
fun TgNavIdeaIcon(tint: Color = Color(0xFFE8C547), modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Идеи") { square(it) }

@Composable
fun TgProfileCameraIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Фото") { square(it) }

@Composable
fun TgProfileEditIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Изменить") { bar(it) }

@Composable
fun TgProfileSettingsIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Настройки") { dot(it) }

@Composable
fun TgComposerCloseIcon(tint: Color = TelegramColors.MutedSoft, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Закрыть") { bar(it) }

@Composable
fun TgAttachIcon(tint: Color = TelegramColors.MutedSoft, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Прикрепить") { square(it) }

/**
 * Its white default matches what TgRecordingIcons passes explicitly to this icon and to
 * TgVideoNoteIcon for the record button.
 */
@Composable
fun TgComposerMicIcon(tint: Color = Color.White, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Голосовое") { dot(it) }

@Composable
fun TgVideoNoteIcon(tint: Color = Color.White, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Видеосообщение") { square(it) }

@Composable
fun TgPhoneIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Позвонить") { dot(it) }

@Composable
fun TgAddFriendIcon(tint: Color = TelegramColors.Text, modifier: Modifier = Modifier) =
    TgGlyph(tint, modifier, "Заявка в друзья") { triangleRight(it) }
