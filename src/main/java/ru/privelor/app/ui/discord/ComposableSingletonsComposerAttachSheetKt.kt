package ru.privelor.app.ui.discord

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable lambdas for the attach sheet.
 *
 * Each lambda draws one attachment icon in the given [Color].
 */
internal object ComposableSingletonsComposerAttachSheetKt {
  /**
   * Held as a val so every caller gets the same instance on each recomposition; a new lambda each
   * time would compare unequal and stop Compose from skipping.
   */
  internal val lambda749538418: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPollIcon(tone = tone)
  }

  internal val lambda399711077: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachAudioIcon(tone = tone)
  }

  /**
   * Draws the same icon as lambda749538418 but is a separate object, so the two never compare
   * equal by reference.
   */
  internal val lambda1581943812: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPollIcon(tone = tone)
  }

  internal val lambda829074948: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPhotoIcon(tone = tone)
  }

  internal val lambda1888422637: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachAudioIcon(tone = tone)
  }

  internal val lambda1743376662: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachPhotoIcon(tone = tone)
  }

  internal val lambda19293039: @Composable (Color) -> Unit = @Composable { tone: Color -> 
    AttachGifIcon(tone = tone)
  }
}
