package ru.privelor.app.ui.telegram

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ru.privelor.app.ui.discord.ChatBackIcon

/**
 * No lambda here captures state, so each one is built once and shared across recompositions.
 */
public final object `ComposableSingletons$TelegramSettingsDetailKt` {
  private val `lambda$_983519866`: @Composable () -> Unit = {
    ChatBackIcon(tint=TelegramColors.Text)
  }

  private val `lambda$_1230831119`: @Composable () -> Unit = {
    TelegramWallpaperPreview("pattern", modifier=Modifier.fillMaxSize())
  }

  /**
   * This matches the previous lambda except for the style key passed to the preview.
   */
  private val `lambda$1035127784`: @Composable () -> Unit = {
    TelegramWallpaperPreview("classic", modifier=Modifier.fillMaxSize())
  }

  private val `lambda$_1028091058`: @Composable () -> Unit = {
    Text(text="Очистить кэш?", color=TelegramColors.Text, fontWeight=FontWeight.SemiBold)
  }

  /**
   * The RowScope receiver fits these labels to row-shaped button slots. The red tint sets this
   * label apart from the muted cancel label.
   */
  private val `lambda$_1458935819`: @Composable RowScope.() -> Unit = {
    Text(text="Очистить", color=Color(0xFFFF8A80), fontWeight=FontWeight.SemiBold)
  }

  private val `lambda$700148275`: @Composable RowScope.() -> Unit = {
    Text(text="Отмена", color=TelegramColors.Muted)
  }

  /**
   * The lambdas are private, so these getters are the only way other code reaches them.
   */
  public fun `getLambda$_1230831119$app`(): @Composable () -> Unit = `lambda$_1230831119`

  public fun `getLambda$_1028091058$app`(): @Composable () -> Unit = `lambda$_1028091058`

  public fun `getLambda$1035127784$app`(): @Composable () -> Unit = `lambda$1035127784`

  public fun `getLambda$_1458935819$app`(): @Composable RowScope.() -> Unit = `lambda$_1458935819`

  public fun `getLambda$700148275$app`(): @Composable RowScope.() -> Unit = `lambda$700148275`

  public fun `getLambda$_983519866$app`(): @Composable () -> Unit = `lambda$_983519866`
}
