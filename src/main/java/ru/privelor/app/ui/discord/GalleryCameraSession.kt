/*
 * Binds a CameraX preview and the given ImageCapture to a lifecycle, with front/back and flash
 * options. Callers set provider, front and flashOn before bind. bind unbinds all use cases, stores
 * the bound Camera, then applies flash. flashOn has no setter hook, so applyFlash must be called
 * again after changing it.
 */
package ru.privelor.app.ui.discord

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

/**
 * CameraX-биндинг галереи: фото-съёмка (ImageCapture) + живой вид,
 * переключение front/back и вспышки.
 */
internal class GalleryCameraSession(
    val previewView: PreviewView,
    val imageCapture: ImageCapture,
) {
    /**
     * While null, bind returns without binding anything.
     */
    var provider: ProcessCameraProvider? = null
    var camera: Camera? = null
    var front: Boolean = false
    var flashOn: Boolean = false

    fun bind(owner: LifecycleOwner) {
        val prov = provider ?: return
        // Выбранная сторона; если её нет — противоположная, иначе не привязываемся.
        val primary = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
        // Falls back to the opposite lens when the chosen one is missing, and returns if neither
        // exists; front itself is not changed.
        val selector = when {
            prov.hasCamera(primary) -> primary
            prov.hasCamera(if (front) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA) ->
                if (front) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            else -> return
        }
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Clears earlier bindings before binding again; any exception from it is ignored.
        runCatching { prov.unbindAll() }
        camera = prov.bindToLifecycle(owner, selector, preview, imageCapture)
        applyFlash()
    }

    /**
     * flashOn=true with front=false gives FLASH_MODE_ON and torch on; front=true gives both off.
     */
    fun applyFlash() {
        // Вспышка и торч включаются только у тыловой камеры.
        imageCapture.flashMode = if (flashOn && !front)
            ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
        runCatching { camera?.cameraControl?.enableTorch(flashOn && !front) }
    }

    /**
     * Provider is kept, so bind can run again later.
     */
    fun stop() {
        runCatching { provider?.unbindAll() }
        camera = null
    }
}
