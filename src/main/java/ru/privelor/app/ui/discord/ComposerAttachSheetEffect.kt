/*
 * Runs the attach sheet's open or close transition as one suspend routine, chosen by the visible
 * flag. On open it resets per-session state, reloads the gallery and requests any missing media
 * permissions. It then slides the sheet up, either by animating animY (Material style) or by
 * copying an animation into tgMotion.transY each frame (Telegram style). In both styles the
 * backdrop fades on a separate coroutine in scope. On close it awaits the slide-out before
 * resetting offsets and the backdrop, and it clears mounted last.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun composerAttachSheetEffect(
    visible: Boolean,
    dragY: Animatable<Float, AnimationVector1D>,
    tgMotion: TgAttachMotion,
    telegramStyle: Boolean,
    backdropAlpha: Animatable<Float, AnimationVector1D>,
    animY: Animatable<Float, AnimationVector1D>,
    density: Density,
    dismissEnabled: MutableState<Boolean>,
    sheetReady: MutableState<Boolean>,
    mounted: MutableState<Boolean>,
    tab: MutableState<AttachTab>,
    selected: MutableState<List<Uri>>,
    discardConfirm: MutableState<Boolean>,
    galleryPreview: MutableState<ChatPhotoViewerState?>,
    pollOpen: MutableState<Boolean>,
    galleryCameraOpen: MutableState<Boolean>,
    context: Context,
    permissionOk: MutableState<Boolean>,
    videoOk: MutableState<Boolean>,
    gallery: MutableState<List<GalleryMedia>>,
    galleryHasMore: MutableState<Boolean>,
    galleryLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    videoPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoPermRequested: MutableState<Boolean>,
    sheetHeightPx: MutableFloatState,
) {
    if (visible) {
        // Dismissal is blocked from here until the slide-in has fully finished.
        dismissEnabled.value = false
        sheetReady.value = false
        mounted.value = true
        tab.value = AttachTab.Photo
        selected.value = emptyList()
        discardConfirm.value = false
        galleryPreview.value = null
        pollOpen.value = false
        galleryCameraOpen.value = false

        resetGallery(
            context = context,
            permissionOk = permissionOk,
            videoOk = videoOk,
            gallery = gallery,
            galleryHasMore = galleryHasMore,
            galleryLoading = galleryLoading,
            scope = scope,
        )

        // resetGallery has already run with the current grants, so access is only requested when
        // missingGalleryPerms still reports something.
        if (missingGalleryPerms(context).isNotEmpty()) {
            requestMissingGalleryAccess(
                videoPermLauncher = videoPermLauncher,
                permLauncher = permLauncher,
                context = context,
                permissionOk = permissionOk,
                videoOk = videoOk,
                gallery = gallery,
                galleryHasMore = galleryHasMore,
                galleryLoading = galleryLoading,
                scope = scope,
                videoPermRequested = videoPermRequested,
            )
        }

        dragY.snapTo(0f)
        // Cancelling the pending settle job keeps it from overwriting transY after the new session
        // has set it below.
        tgMotion.settleJob?.cancel()
        tgMotion.originHeight = -1f
        tgMotion.lifted = false
        tgMotion.settled = false
        if (!telegramStyle) {
            // Suspends until layout reports a height above sheetHeightFilter(). A 1200 px sheet
            // therefore starts at animY 1200, fully below its rest position, and animates to 0.
            val sheetHeight = snapshotFlow { sheetHeightPx.floatValue }
                .first { it > sheetHeightFilter() }
            animY.snapTo(sheetHeight)
            backdropAlpha.snapTo(0f)
            // Marked ready only after the start offset is in place, so the first drawn frame is
            // off-screen.
            sheetReady.value = true
            // М3: фон и слайд-ап одновременно.
            scope.launch {
                backdropAlpha.showBackdrop()
            }
            // animateTo suspends for the whole 440 ms, so dismissal is enabled only once the sheet
            // has arrived.
            animY.animateTo(0f, tween(440, easing = FastOutSlowInEasing))
            dismissEnabled.value = true
            return
        }
        // Telegram: кадр 1 — залипание ~60 % высоты экрана; кадр 2 — слайд в 0.
        val screen = snapshotFlow { tgMotion.screenPx }
            .first { it > screenFilter() }
        // With a 2000 px screen, halfPx, heightPx and transY all start at 1200.
        val stick = 0.6f * screen
        tgMotion.halfPx = stick
        tgMotion.heightPx = stick
        tgMotion.transY = stick
        backdropAlpha.snapTo(0f)
        sheetReady.value = true
        scope.launch {
            backdropAlpha.showBackdropTelegram()
        }
        // transY is a plain field, so a throwaway Animatable drives it and the block copies each
        // frame's value.
        Animatable(stick).animateTo(
            targetValue = 0f,
            animationSpec = tween(440, easing = FastOutSlowInEasing),
        ) {
            tgMotion.transY = this.value
        }
        dismissEnabled.value = true
    } else {
        // Nothing is mounted, so there is nothing to animate out.
        if (!mounted.value) return
        dismissEnabled.value = false
        selected.value = emptyList()
        tgMotion.settleJob?.cancel()
        // М3: затемнение и уезд одновременно — затемнение запускается отдельно в scope.
        // animateTo ждёт окончания анимации, чтобы не сбросить UI раньше (иначе жёсткое «пропадание»).
        scope.launch { backdropAlpha.hideBackdrop() }
        if (telegramStyle) {
            // The exit distance has a floor of 240 dp, so a small heightPx still leaves the
            // screen. At density 3, a heightPx of 300 exits at 720 px.
            val exit = tgMotion.heightPx.coerceAtLeast(with(density) { 240.dp.toPx() })
            Animatable(tgMotion.transY).animateTo(
                targetValue = exit,
                animationSpec = tween(420, easing = FastOutSlowInEasing),
            ) {
                tgMotion.transY = this.value
            }
        } else {
            val exitTarget = sheetHeightPx.floatValue.coerceAtLeast(with(density) { 400.dp.toPx() })
            // Folding the drag offset into animY starts the exit from where the user dragged. For
            // example, animY 0 with dragY 150 becomes animY 150, which then animates to
            // exitTarget.
            val current = animY.value + dragY.value
            dragY.snapTo(0f)
            animY.snapTo(current)
            animY.animateTo(exitTarget, tween(420, easing = FastOutSlowInEasing))
        }
        // These resets run only after the awaited exit animation, so the UI does not vanish
        // mid-slide.
        sheetReady.value = false
        animY.snapTo(0f)
        // После exit transY не должен остаться в следующей сессии.
        tgMotion.transY = 0f
        backdropAlpha.snapTo(0f)
        // mounted is cleared last, so a later close takes the early return above.
        mounted.value = false
    }
}
