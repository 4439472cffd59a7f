/*
 * Records a round video note with sound through CameraX and exposes its progress as Compose state.
 * A caller calls open with a lifecycle owner and a preview surface. When the camera provider
 * future completes on the main executor, the preview and video use cases are bound, and only then
 * does recording begin. Record events update the timer, pause and start flags. On Finalize the
 * code decides success, releases the camera through close, and passes a Result or null to the
 * stored onDone callback. finish waits for Finalize, while cancel discards the output. The
 * generation counter makes a provider callback left over from an earlier open, or from before
 * close, do nothing.
 */
package ru.privelor.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * Запись видео-кружка со звуком через CameraX.
 *
 * Запись стартует ТОЛЬКО после того, как камера забандена и [cameraReady] == true.
 */
class VideoNoteRecorder(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var videoUseCase: VideoCapture<Recorder>? = null
    private var camera: Camera? = null
    private var activeRecording: Recording? = null
    /**
     * Holds the file of the current recording until Finalize reads it and clears it.
     */
    private var outFile: File? = null
    /**
     * Set by cancel and read at Finalize, where it forces a null result and deletes the file even
     * if CameraX wrote data to it.
     */
    private var discard = false
    private var lifecycleOwner: LifecycleOwner? = null

    /** Колбэк результата записи, вызывается один раз после Finalize или при ошибке. */
    private var onDone: ((Result?) -> Unit)? = null

    /**
     * Incremented by every open and close; the provider listener captures the value at open and
     * returns early if it has since changed.
     */
    private var generation = 0

    /** Хотим ли мы записывать прямо сейчас: старт в [open], стоп в [finish]/[cancel]. */
    private var shouldRecord = false

    /**
     * Recorded duration in milliseconds, taken from the latest record event other than Finalize;
     * open resets it to zero.
     */
    var elapsedMs by mutableLongStateOf(0L)
        private set

    var frontCamera by mutableStateOf(true)
        private set

    var torchOn by mutableStateOf(false)
        private set

    /** Камера забандена — превью показываем, фронт/вспышка/таймер активны, но запись ещё НЕ идёт. */
    var cameraReady by mutableStateOf(false)
        private set

    /** Запись реально заведена в CameraX (пришёл VideoRecordEvent.Start). */
    var recordingStarted by mutableStateOf(false)
        private set

    /** Пауза видео-кружка (пришёл VideoRecordEvent.Pause). */
    var paused by mutableStateOf(false)
        private set

    /**
     * True from open until close clears lifecycleOwner, whether or not recording has begun.
     */
    val active: Boolean get() = lifecycleOwner != null

    /**
     * Both permissions are required because the recording enables audio; startRecordingNow checks
     * them again before it creates a file.
     */
    fun hasPermissions(): Boolean = granted(Manifest.permission.CAMERA) &&
        granted(Manifest.permission.RECORD_AUDIO)

    private fun granted(perm: String): Boolean =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Биндит камеру; сама запись стартует только когда биндинг готов.
     * Result придёт в [onDone] с обработанным Finalize.
     */
    fun open(owner: LifecycleOwner, surfaceProvider: Preview.SurfaceProvider) {
        lifecycleOwner = owner
        discard = false
        shouldRecord = true
        elapsedMs = 0L
        paused = false
        recordingStarted = false
        val myGen = ++generation

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // Stops if close or another open ran in the meantime; a failing future get also
            // returns quietly without calling onDone.
            if (myGen != generation || lifecycleOwner == null) return@addListener
            val provider = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener
            cameraProvider = provider

            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(surfaceProvider)
            }
            // Asks for SD quality, falling back to a lower one, or else a higher one, when SD is
            // unavailable; the bit rate target is 1.2 Mbit/s.
            val recorder = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.from(
                        Quality.SD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                    ),
                )
                .setTargetVideoEncodingBitRate(1_200_000)
                .build()
            // Mirrors the saved video only on the front camera, so that output matches the
            // mirrored preview.
            videoUseCase = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .build()
            previewUseCase = preview

            // On a failed bind, releases everything and reports null once to any stored callback.
            if (!bindCamera(provider, owner)) {
                close()
                onDone?.invoke(null); onDone = null
                return@addListener
            }
            // Биндинг готов — теперь безопасно стартовать запись.
            cameraReady = true
            // Starts only if neither finish nor cancel has cleared shouldRecord since open.
            if (shouldRecord) startRecordingNow()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Uses the lens matching frontCamera and, if that lens is absent, falls back to front and then
     * back, updating frontCamera to match. Returns false when neither lens exists or binding
     * throws. Unbinding the same two use cases first lets switchCamera rebind them to the other
     * lens.
     */
    private fun bindCamera(provider: ProcessCameraProvider, owner: LifecycleOwner): Boolean {
        val preview = previewUseCase ?: return false
        val video = videoUseCase ?: return false
        var selector = if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        if (runCatching { provider.hasCamera(selector) }.getOrDefault(false).not()) {
            if (runCatching { provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }.getOrDefault(false)) {
                frontCamera = true
                selector = CameraSelector.DEFAULT_FRONT_CAMERA
            } else if (runCatching { provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }.getOrDefault(false)) {
                frontCamera = false
                selector = CameraSelector.DEFAULT_BACK_CAMERA
            } else {
                return false
            }
        }
        return runCatching {
            provider.unbind(preview, video)
            camera = provider.bindToLifecycle(owner, selector, preview, video)
            // The torch is reapplied after a rebind, but only on the back camera.
            if (torchOn && !frontCamera) camera?.cameraControl?.enableTorch(true)
            true
        }.getOrDefault(false)
    }

    /** Запускает реальную запись. Вызывается ТОЛЬКО после [cameraReady] = true. */
    private fun startRecordingNow() {
        // Guards against starting a second recording over a running one.
        if (activeRecording != null) return
        val capture = videoUseCase ?: return
        if (!hasPermissions()) {
            close()
            onDone?.invoke(null); onDone = null
            return
        }
        val dir = File(context.cacheDir, "video_notes").apply { mkdirs() }
        val file = File(dir, "vn-${System.currentTimeMillis()}.mp4")
        outFile = file
        // A persistent recording is kept by CameraX across the use case rebind done in
        // switchCamera; its events arrive on the main thread.
        activeRecording = runCatching {
            capture.output
                .prepareRecording(context, FileOutputOptions.Builder(file).build())
                .withAudioEnabled()
                .asPersistentRecording()
                .start(ContextCompat.getMainExecutor(context)) { event -> onRecordEvent(event) }
        }.getOrNull()
        // The start threw, so the empty file is removed and null is reported.
        if (activeRecording == null) {
            file.delete()
            close()
            onDone?.invoke(null); onDone = null
        }
    }

    private fun onRecordEvent(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> recordingStarted = true
            is VideoRecordEvent.Pause -> paused = true
            is VideoRecordEvent.Resume -> paused = false
            is VideoRecordEvent.Finalize -> {
                val file = outFile
                // Converts nanoseconds to milliseconds, for example 2_500_000_000 ns becomes 2500
                // ms.
                val durationMs = event.recordingStats.recordedDurationNanos / 1_000_000L
                // Counts as success only when the recording was not discarded, the file exists and
                // is non-empty, and the error is none or a duration or file size limit, since
                // those end a recording at its limit.
                val success = !discard && file != null && file.isFile && file.length() > 0 &&
                    (event.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                        event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
                        event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED)
                activeRecording = null
                outFile = null
                // onDone is cleared before close and before the call, so the callback runs at most
                // once.
                val consumer = onDone
                onDone = null
                close()
                if (success && file != null) {
                    // coerceAtLeast keeps the reported duration from going negative.
                    consumer?.invoke(Result(file, durationMs.coerceAtLeast(0)))
                } else {
                    runCatching { file?.delete() }
                    consumer?.invoke(null)
                }
            }
        }
        // Таймер не обновляется по Finalize.
        if (event !is VideoRecordEvent.Finalize) {
            // Finalize is excluded so the last shown time stays on screen.
            elapsedMs = event.recordingStats.recordedDurationNanos / 1_000_000L
        }
    }

    /** Приостановить запись кружка. */
    fun pause() { runCatching { activeRecording?.pause() } }

    /** Возобновить запись кружка. */
    fun resume() { runCatching { activeRecording?.resume() } }

    /** Завершить запись: дождаться Finalize, вернуть результат (null если ничего не записалось). */
    fun finish(callback: (Result?) -> Unit) {
        // Clears any earlier discard so that Finalize produces a result.
        shouldRecord = false
        discard = false
        val recording = activeRecording
        // Camera binding has not finished yet, so nothing was recorded and null is returned at
        // once.
        if (recording == null) {
            // Запись ещё не стартовала (камера не успела) — ничего не записалось.
            close()
            callback(null)
            return
        }
        onDone = callback
        // If stop throws, the callback is answered here with null.
        runCatching { recording.stop() }.onFailure {
            onDone = null
            close()
            callback(null)
        }
    }

    /** Остановить без результата. */
    fun cancel() {
        shouldRecord = false
        discard = true
        // With onDone cleared and discard set, Finalize deletes the file and reports to nobody.
        onDone = null
        val recording = activeRecording
        if (recording == null) {
            close()
            return
        }
        runCatching { recording.stop() }.onFailure { close() }
    }

    /** Переключить фронт/тыл без остановки записи. */
    fun switchCamera() {
        val provider = cameraProvider ?: return
        val owner = lifecycleOwner ?: return
        // Keeps the old lens so a failed rebind can be rolled back without ending the recording.
        val previous = frontCamera
        frontCamera = !frontCamera
        if (!bindCamera(provider, owner)) {
            // Не удалось — откатываемся, запись не рвём.
            frontCamera = previous
            bindCamera(provider, owner)
        }
        // torchOn is left as it is, so a later switch back to the rear camera turns the torch on
        // again in bindCamera.
        if (frontCamera) runCatching { camera?.cameraControl?.enableTorch(false) }
    }

    /** Вспышка активна только на тыловой камере. */
    fun toggleTorch() {
        // The flag flips even on the front camera, and bindCamera applies it once the back camera
        // is bound.
        torchOn = !torchOn
        if (!frontCamera) runCatching { camera?.cameraControl?.enableTorch(torchOn) }
    }

    fun close() {
        // Invalidates any pending provider listener from open.
        generation++
        runCatching { camera?.cameraControl?.enableTorch(false) }
        val provider = cameraProvider
        val preview = previewUseCase
        val video = videoUseCase
        if (provider != null) {
            runCatching {
                // Unbinds only this class's use cases when both are known, and otherwise unbinds
                // everything.
                if (preview != null && video != null) provider.unbind(preview, video) else provider.unbindAll()
            }
        }
        camera = null
        previewUseCase = null
        videoUseCase = null
        lifecycleOwner = null
        cameraReady = false
        recordingStarted = false
        paused = false
        torchOn = false
    }

    /**
     * The finished note file and its recorded length in milliseconds.
     */
    data class Result(val file: File, val durationMs: Long)

    companion object {
        /** Максимальная длина кружка, мс. */
        const val MAX_MS: Long = 60_000
    }
}
