package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable lambdas for the attach sheet.
 *
 * Each lambda draws one attachment icon in the given [Color].
 */
internal object ComposerAttachTabIcons {
  /**
   * Held as a val so every caller gets the same instance on each recomposition; a new lambda each
   * time would compare unequal and stop Compose from skipping.
   */
  internal val discordPollTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPollIcon(tone = tone)
  }

  internal val discordAudioTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachAudioIcon(tone = tone)
  }

  /**
   * Draws the same icon as discordPollTabIcon but is a separate object, so the two never compare
   * equal by reference.
   */
  internal val telegramPollTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPollIcon(tone = tone)
  }

  internal val discordPhotoTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPhotoIcon(tone = tone)
  }

  internal val telegramAudioTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachAudioIcon(tone = tone)
  }

  internal val telegramPhotoTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPhotoIcon(tone = tone)
  }

  internal val gifTabIcon: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachGifIcon(tone = tone)
  }
}
