/*
 * Holds composable slots for settings detail screens in private singleton fields and exposes each
 * through a getter. The slots are a back icon, two wallpaper previews told apart only by the
 * strings "pattern" and "classic", and the title and two button labels of a clear-cache dialog.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ru.privelor.app.ui.discord.ChatBackIcon

public final object TelegramSettingsDetailSlots {
  private val backIcon: @Composable () -> Unit = {
    ChatBackIcon(tint=TelegramColors.Text)
  }

  private val patternWallpaperPreview: @Composable () -> Unit = {
    TelegramWallpaperPreview("pattern", modifier=Modifier.fillMaxSize())
  }

  private val classicWallpaperPreview: @Composable () -> Unit = {
    TelegramWallpaperPreview("classic", modifier=Modifier.fillMaxSize())
  }

  private val clearCacheTitle: @Composable () -> Unit = {
    Text(text="Очистить кэш?", color=TelegramColors.Text, fontWeight=FontWeight.SemiBold)
  }

  /**
   * The RowScope receiver lets the confirm and cancel labels be passed where a button's row
   * content lambda is expected.
   */
  private val clearCacheConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text="Очистить", color=Color(0xFFFF8A80), fontWeight=FontWeight.SemiBold)
  }

  private val clearCacheCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text="Отмена", color=TelegramColors.Muted)
  }

  /**
   * Each getter returns the stored field, so repeated calls give the same lambda instance.
   */
  public fun getPatternWallpaperPreview(): @Composable () -> Unit = patternWallpaperPreview

  public fun getClearCacheTitle(): @Composable () -> Unit = clearCacheTitle

  public fun getClassicWallpaperPreview(): @Composable () -> Unit = classicWallpaperPreview

  public fun getClearCacheConfirmLabel(): @Composable RowScope.() -> Unit = clearCacheConfirmLabel

  public fun getClearCacheCancelLabel(): @Composable RowScope.() -> Unit = clearCacheCancelLabel

  public fun getBackIcon(): @Composable () -> Unit = backIcon
}
