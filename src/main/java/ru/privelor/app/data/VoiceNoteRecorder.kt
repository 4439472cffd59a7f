/*
 * Records microphone audio into an AAC .m4a file in the app cache and builds a loudness envelope
 * for a waveform display. start() launches a worker thread that opens the AudioRecord, MediaCodec
 * and MediaMuxer pipeline and reports the outcome through a latch. The worker then runs
 * encodeLoop: it reads 16-bit mono PCM frames, feeds them to the encoder, writes encoded output to
 * the muxer and adds one level per frame to a list of 40 ms buckets guarded by lock. pause and
 * resume stop and restart only the AudioRecord. finish stops the loop, joins the worker, works out
 * the duration, downsamples the levels into bars and returns the file if it is large enough, while
 * cancel tears everything down and deletes the file.
 */
package ru.privelor.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Записчик голосовых: PCM с [AudioRecord] кодируется в AAC через [MediaCodec] и пишется
 * в .m4a через [MediaMuxer]. Параллельно из PCM копится огибающая уровня для waveform.
 */
class VoiceNoteRecorder(private val context: Context) {

    /**
     * True from start until finish, cancel or a pipeline failure; encodeLoop exits once it is
     * cleared, so clearing it is how every shutdown path stops the worker.
     */
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    /**
     * Set only by the worker after openPipeline succeeds; start() checks it as well as the latch,
     * because the finally block also counts the latch down on failure.
     */
    private val startOk = AtomicBoolean(false)

    private var audioRecord: AudioRecord? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the encoder reports its output format; muxerStarted gates writeSampleData,
     * since the muxer accepts samples only after addTrack and start.
     */
    private var muxerTrack = -1
    private var muxerStarted = false
    private var sampleRate = SAMPLE_RATES[0]
    private var outFile: File? = null

    private val lock = Any()
    /** Уровни 0..1, по одному на каждые 40 мс записанного звука. */
    private val levels = ArrayList<Float>(256)
    /**
     * Index of the 40 ms bucket that the last entry in levels belongs to; -1 makes the first
     * append add a new entry.
     */
    private var levelBucket = -1
    /**
     * Adaptive state for pushLevelFromPcm: the estimated noise floor, a decaying peak used for
     * normalisation, and the previous output used for smooth decay.
     */
    private var noiseRms = 0.008f
    private var recentPeak = 0.12f
    @Volatile
    private var latestNorm = 0.05f

    private var accumulatedMs = 0L
    private var segmentStartedAt = 0L
    /**
     * Mono samples accepted by the encoder; divided by sampleRate it gives the encoded duration
     * used by elapsedMs and finish.
     */
    private var pcmFrames = 0L
    /**
     * Timestamp of the next input buffer, advanced by every frame that is fed.
     */
    private var presentationTimeUs = 0L

    private var worker: Thread? = null

    /** Ничего не делает: уровни считаются из PCM при кодировании. */
    fun sampleAmplitude() {}

    /** Снимок накопленных уровней для live-волны, пока запись идёт. */
    fun snapshotLevels(): List<Float> {
        // Copied under lock because the worker appends to the list at the same time.
        synchronized(lock) { return levels.toList() }
    }

    /** Записываем ли сейчас голос (включая паузу). */
    val isRecording: Boolean get() = running.get()

    /** На паузе ли запись. */
    val isPaused: Boolean get() = paused.get()

    fun start(): Boolean {
        // A second start while recording returns false and leaves the current recording untouched.
        if (running.get()) return false
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        val cacheDir = File(context.cacheDir, "voice").apply { mkdirs() }
        val file = File(cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        outFile = file
        accumulatedMs = 0L
        segmentStartedAt = 0L
        presentationTimeUs = 0L
        pcmFrames = 0L
        paused.set(false)
        startOk.set(false)
        // Level state is reset under lock because snapshotLevels may be reading it.
        synchronized(lock) {
            levels.clear()
            levelBucket = -1
            noiseRms = 0.008f
            recentPeak = 0.12f
            latestNorm = 0.05f
        }

        // Сигнал от рабочего потока, что конвейер открыт (или открыть не удалось).
        val latch = CountDownLatch(1)
        // Set before the thread starts, so the while condition in encodeLoop is already true when
        // the loop is entered.
        running.set(true)
        val t = Thread({
            try {
                if (!openPipeline(file)) {
                    running.set(false)
                } else {
                    startOk.set(true)
                    // Written before countDown, so the latch's happens-before edge makes it
                    // visible to the caller after await returns.
                    segmentStartedAt = System.currentTimeMillis()
                    latch.countDown()
                    encodeLoop()
                }
            } catch (_: Exception) {
                running.set(false)
            } finally {
                // The second countDown is harmless after success; on failure it releases the
                // waiting caller at once instead of after the 2.5 s timeout. The file is kept so
                // finish can use it.
                latch.countDown()
                closePipeline(false)
            }
        }, "aura-voice-rec")
        t.isDaemon = true
        t.priority = Thread.MAX_PRIORITY
        t.start()
        worker = t
        // Succeeds only if the latch opened within 2.5 s, the pipeline reported success and
        // nothing cleared running. Otherwise running is cleared so a late loop exits, and the file
        // is deleted.
        if (latch.await(2_500L, TimeUnit.MILLISECONDS) && startOk.get() && running.get()) return true
        running.set(false)
        runCatching { worker?.join(500L) }
        worker = null
        file.delete()
        outFile = null
        return false
    }

    fun pause(): Boolean {
        // Returns the current paused state when not running or already paused: a second pause
        // returns true, and pause while idle returns false.
        if (!running.get() || paused.get()) return paused.get()
        if (segmentStartedAt > 0L) {
            // Banks the wall-clock time of the segment: a segment started at 10_000 and paused at
            // 13_500 adds 3500 ms.
            accumulatedMs += System.currentTimeMillis() - segmentStartedAt
            segmentStartedAt = 0L
        }
        paused.set(true)
        // With the recorder stopped, encodeLoop sees paused and only drains the encoder.
        runCatching { audioRecord?.stop() }
        return true
    }

    fun resume(): Boolean {
        // Returns true if already recording and unpaused, and false if not running.
        if (!running.get() || !paused.get()) return running.get() && !paused.get()
        return try {
            // paused is cleared only after startRecording succeeds, so a failure leaves the
            // recorder paused.
            audioRecord?.startRecording()
            segmentStartedAt = System.currentTimeMillis()
            paused.set(false)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun cancel() {
        stopInternal(deleteFile = true)
    }

    fun finish(): VoiceNoteResult? {
        // Closes the last segment only when not paused, because pause has already banked it.
        if (!paused.get() && segmentStartedAt > 0L) {
            accumulatedMs += System.currentTimeMillis() - segmentStartedAt
            segmentStartedAt = 0L
        }
        running.set(false)
        paused.set(false)
        runCatching { audioRecord?.stop() }
        val th = worker
        worker = null
        // The join is skipped when called on the worker itself, where it would wait on its own
        // thread.
        if (th != null && th !== Thread.currentThread()) runCatching { th.join(3_000) }

        // Длительность по числу закодированных сэмплов; если их почти нет — по часам.
        val rate = sampleRate
        // 96_000 samples at 48_000 Hz give 2.0 s; 0.15 s or less falls back to the wall clock.
        val byFrames = if (rate > 0) pcmFrames.toDouble() / rate else 0.0
        val durationSec = if (byFrames > 0.15) byFrames else accumulatedMs / 1000.0
        val safeDuration = max(0.2, durationSec)
        // For 2 s, barCountFor gives 24 + 2 * 4 = 32 bars.
        val n = barCountFor(safeDuration)
        val ds = synchronized(lock) { downsample(levels.toList(), n) }
        // Закрываем конвейер БЕЗ удаления файла — дальше проверяем наличие и размер.
        val f = outFile
        // Called after the join; fields the worker has already nulled make most of these steps do
        // nothing.
        closePipeline(deleteFile = false)
        clearState()
        // A file under 200 bytes counts as holding no usable audio, so it is deleted and null is
        // returned.
        if (f != null && f.exists() && f.length() >= 200L) {
            return VoiceNoteResult(f, "audio/mp4", safeDuration, ds)
        }
        f?.delete()
        return null
    }

    /** Сколько аудио уже записано (мс) — для м:сс,сс на оверлее (учитывает паузу). */
    fun elapsedMs(): Long {
        // Banked time plus the running segment, if any.
        var ms = accumulatedMs
        if (running.get() && !paused.get() && segmentStartedAt > 0L) {
            ms += System.currentTimeMillis() - segmentStartedAt
        }
        // Берём большее из времени по часам и времени по закодированным сэмплам.
        val rate = sampleRate
        // 48_000 samples at 48_000 Hz give 1000 ms; the larger of this and the clock time is
        // returned.
        val byFrames = if (rate > 0) pcmFrames * 1000L / rate else 0L
        return max(ms, byFrames).coerceAtLeast(0L)
    }

    companion object {
        private const val BIT_RATE = 64_000
        const val MAX_MS = 600_000L

        /**
         * Tried in this order; the first rate with any working source is used.
         */
        private val SAMPLE_RATES = intArrayOf(48_000, 44_100, 16_000)

        /** м:сс,сс — сотые через запятую (0:01,66). */
        fun formatTimer(ms: Long): String {
            // 61_660 ms gives m=1, s=1, cs=66, so "1:01,66".
            val total = max(0L, ms)
            val m = total / 60_000L
            val s = (total % 60_000L) / 1_000L
            val cs = (total % 1000L) / 10L
            return "$m:${s.toString().padStart(2, '0')},${cs.toString().padStart(2, '0')}"
        }

        /** Число баров под длительность: от 28 до 56. */
        private fun barCountFor(durationSec: Double): Int {
            val seconds = max(0.5, durationSec)
            // 1 s gives 28; 10 s gives 64, which is capped at 56; any duration up to 1 s gives 28.
            return (24 + seconds * 4).toInt().coerceIn(28, 56)
        }

        private fun downsample(levels: List<Float>, n: Int): List<Float> {
            // The target is clamped to 24..120. An empty input returns a flat list of 0.12 without
            // normalisation.
            val target = n.coerceIn(24, 120)
            if (levels.isEmpty()) return List(target) { 0.12f }
            val out = ArrayList<Float>(target)
            // With no more levels than the target, they are kept as they are, so the result can be
            // shorter than n.
            if (levels.size <= target) {
                out.addAll(levels)
            } else {
                // 100 levels into 32 bars gives a bucket of 3.125: bar 0 covers 0..2 and bar 1
                // covers 3..5; to is at least from+1, so every bar reads at least one level.
                val bucket = levels.size.toDouble() / target.toDouble()
                for (i in 0 until target) {
                    val from = (i * bucket).toInt()
                    val to = ((i + 1) * bucket).toInt().coerceAtLeast(from + 1).coerceAtMost(levels.size)
                    var peak = 0f
                    var sum = 0f
                    var count = 0
                    for (j in from until to) {
                        val v = levels[j]
                        peak = max(peak, v)
                        sum += v
                        count++
                    }
                    // 78% пика и 22% среднего по бакету.
                    out.add(peak * 0.78f + (if (count > 0) sum / count * 0.22f else 0f))
                }
            }
            // The 1e-4 floor avoids dividing by zero when all values are zero.
            val top = out.maxOrNull()?.coerceAtLeast(1e-4f) ?: 1e-4f
            // Each bar is scaled to the loudest one, then the larger of norm and its square root
            // is taken: 0.25 becomes 0.5. The floor is 0.06.
            return out.map { raw ->
                val norm = (raw / top).coerceIn(0f, 1f)
                // sqrt-подъём — тихие участки видны рядом с громкими.
                max(0.06f, min(1f, max(norm, sqrt(norm.toDouble()).toFloat())))
            }
        }

        /** Порядок перебора источников звука. */
        private val AUDIO_SOURCES: IntArray

        init {
            // Within each sample rate, the sources are tried in this order.
            AUDIO_SOURCES = intArrayOf(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.DEFAULT,
            )
        }
    }

    /** Подбирает рабочую пару частота/источник, затем поднимает кодек и муксер. */
    private fun openPipeline(file: File): Boolean {
        // Checked again on the worker thread, where the AudioRecord is created.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        var rate = SAMPLE_RATES[0]
        var bufferSize = 0
        var found: AudioRecord? = null
        // Sample rates form the outer loop and sources the inner one; the first candidate that
        // initialises wins, and the others are released.
        outer@ for (candidateRate in SAMPLE_RATES) {
            for (source in AUDIO_SOURCES) {
                val minBufferSize = AudioRecord.getMinBufferSize(
                    candidateRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                if (minBufferSize <= 0) continue
                // Twice the minimum, or 100 ms of 16-bit mono, whichever is larger: 48_000 Hz
                // gives at least 9600 bytes.
                val size = max(minBufferSize * 2, candidateRate / 10 * 2)
                val candidate = try {
                    AudioRecord(
                        source,
                        candidateRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        size,
                    )
                } catch (_: Exception) {
                    null
                } ?: continue
                if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                    found = candidate
                    rate = candidateRate
                    bufferSize = size
                    break@outer
                }
                runCatching { candidate.release() }
            }
        }
        // If no combination works, the method returns false; the worker then clears running and
        // start reports failure.
        val record = found ?: return false

        val encoder = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1)
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                // The largest frame fed by encodeLoop is much smaller: 960 samples, which is 1920
                // bytes at 48 kHz.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (_: Exception) {
            runCatching { record.release() }
            return false
        }

        val mux = try {
            // Each failure from here on releases everything created so far before returning false.
            MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (_: Exception) {
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            runCatching { record.release() }
            return false
        }

        try {
            record.startRecording()
        } catch (_: Exception) {
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            runCatching { mux.release() }
            runCatching { record.release() }
            return false
        }

        // Fields are assigned only after every stage succeeds, so closePipeline after a failure
        // sees only nulls.
        audioRecord = record
        codec = encoder
        muxer = mux
        muxerTrack = -1
        muxerStarted = false
        sampleRate = rate
        return true
    }

    private fun encodeLoop() {
        // One frame is 20 ms of audio, at least 320 samples: 960 at 48 kHz and 320 at 16 kHz.
        val frameSize = max(320, sampleRate / 50)
        val pcm = ShortArray(frameSize)
        val info = MediaCodec.BufferInfo()
        while (running.get()) {
            // While paused, the loop only drains pending output and sleeps 20 ms without reading.
            if (paused.get()) {
                drainEncoder(info, false)
                Thread.sleep(20L)
                continue
            }
            val record = audioRecord ?: break
            val read = record.read(pcm, 0, frameSize)
            if (read > 0) {
                // With no input buffer after 20 ms, output is drained to free one and the feed is
                // retried once. A frame that still fails is dropped and not counted in pcmFrames
                // or levels.
                var fed = feedEncoder(pcm, read)
                if (!fed) {
                    drainEncoder(info, false)
                    fed = feedEncoder(pcm, read)
                }
                if (fed) {
                    pcmFrames += read.toLong()
                    pushLevelFromPcm(pcm, read)
                }
            } else if (read < 0) {
                Thread.sleep(8L)
            }
            drainEncoder(info, false)
        }
        // Shutdown order: drain, queue end of stream, then drain until the end-of-stream flag
        // appears or 2 s pass.
        drainEncoder(info, false)
        feedEos()
        drainEncoder(info, true)
    }

    /**
     * Уровень кадра: RMS и пик за вычетом плавающей оценки шумового фона,
     * затем нормализация по недавнему пику и плавный спад.
     */
    private fun pushLevelFromPcm(buf: ShortArray, n: Int) {
        var sumSq = 0.0
        var peak = 0
        for (i in 0 until n) {
            val amp = abs(buf[i].toInt())
            if (amp > peak) peak = amp
            val v = buf[i].toDouble()
            sumSq += v * v
        }
        // RMS as a fraction of 16-bit full scale.
        val rms = (sqrt(sumSq / n.coerceAtLeast(1)) / 32767.0).toFloat()
        val peakNorm = peak / 32767f
        val noise = noiseRms
        // Quiet frames (below 1.7 times the floor) pull the floor by 10%, loud ones by only 0.15%,
        // so speech barely raises it.
        val newNoise = if (rms < 1.7f * noise) {
            noise * 0.9f + rms * 0.1f
        } else {
            noise * 0.9985f + 0.0015f * rms
        }
        noiseRms = newNoise
        // With rms 0.05, floor 0.01 and peak 0.3: (0.05 - 0.0215) * 8.5 = 0.242, plus (0.3 - 0.04)
        // * 0.7 = 0.182, so raw = 0.424.
        val raw = ((rms - newNoise * 2.15f).coerceAtLeast(0f) * 8.5f +
            (peakNorm - noiseRms * 4.0f).coerceAtLeast(0f) * 0.7f).coerceIn(0f, 1f)
        // Values up to 0.055 count as silence; others are lifted by a square root, so 0.424
        // becomes 0.651.
        val gated = if (raw <= 0.055f) 0f else sqrt(raw).coerceIn(0f, 1f)
        val scaled = if (gated <= 0.04f) {
            0.04f
        } else {
            // The peak decays by 12% per sounding frame unless the new value is higher. Division
            // uses a floor of 0.18 and the result is clamped to 0.1..1.
            recentPeak = max(recentPeak * 0.88f, gated)
            (gated / recentPeak.coerceAtLeast(0.18f)).coerceIn(0.1f, 1f)
        }
        val prev = latestNorm
        // Silence decays the previous value by a factor of 0.62 down to 0.03; sound never drops
        // below 60% of the previous value, which smooths the falls.
        latestNorm = if (gated <= 0.04f) max(0.03f, prev * 0.62f) else max(prev * 0.6f, scaled)
        appendLevel(latestNorm)
    }

    private fun appendLevel(norm: Float) {
        val rate = sampleRate
        // The bucket comes from encoded time at the end of the frame: 4800 samples at 48_000 Hz is
        // 100 ms, which is bucket 2.
        val bucket = ((if (rate > 0) pcmFrames * 1000L / rate else 0L) / 40L).toInt()
        synchronized(lock) {
            if (levelBucket != bucket || levels.isEmpty()) {
                levelBucket = bucket
                levels.add(norm.coerceIn(0.04f, 1f))
                // Не даём списку расти без предела.
                if (levels.size > 20000) levels.removeAt(0)
                return
            }
            // Тот же 40-мс бакет — держим максимум.
            val last = levels.lastIndex
            // With 20 ms frames, about two frames share a bucket, and the louder one is kept.
            levels[last] = max(levels[last], norm)
        }
    }

    private fun feedEncoder(buf: ShortArray, n: Int): Boolean {
        val encoder = codec ?: return false
        val index = encoder.dequeueInputBuffer(20_000L)
        if (index < 0) return false
        val input = encoder.getInputBuffer(index)
        if (input == null) {
            // The index is returned to the codec empty so the buffer is not lost, and the frame is
            // reported as not fed.
            encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, 0)
            return false
        }
        input.clear()
        var bytes = 0
        // 16-bit PCM little-endian.
        for (i in 0 until n) {
            val s = buf[i].toInt()
            input.put((s and 0xff).toByte())
            input.put((s shr 8 and 0xff).toByte())
            bytes += 2
        }
        val pts = presentationTimeUs
        // 960 samples at 48_000 Hz advance the timestamp by 20_000 µs.
        presentationTimeUs = n * 1_000_000L / sampleRate + pts
        encoder.queueInputBuffer(index, 0, bytes, pts, 0)
        return true
    }

    private fun feedEos() {
        val encoder = codec ?: return
        // Up to five tries of 80 ms each; if none succeed, no end of stream is queued and the
        // final drain stops at its 2 s deadline.
        repeat(5) {
            val index = encoder.dequeueInputBuffer(80_000L)
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return
            }
        }
    }

    private fun drainEncoder(info: MediaCodec.BufferInfo, eos: Boolean) {
        val encoder = codec ?: return
        val mux = muxer ?: return
        // Normal drains poll with a zero timeout and return on the first empty poll; only the
        // final drain waits, up to 2 s.
        val deadline = if (eos) System.currentTimeMillis() + 2_000L else 0L
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, if (eos) 40_000L else 0L)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos || System.currentTimeMillis() >= deadline) return
                continue
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added and the muxer started once, on the first format change;
                // codec-config buffers are skipped below because the muxer takes that data from
                // the track format.
                if (!muxerStarted) {
                    muxerTrack = mux.addTrack(encoder.outputFormat)
                    mux.start()
                    muxerStarted = true
                }
                continue
            }
            if (index < 0) return
            val output = encoder.getOutputBuffer(index)
            if (output != null && info.size > 0 && muxerStarted &&
                (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
            ) {
                output.position(info.offset)
                output.limit(info.offset + info.size)
                mux.writeSampleData(muxerTrack, output, info)
            }
            val end = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            encoder.releaseOutputBuffer(index, false)
            // Returns only after the end-of-stream buffer has been released back to the codec.
            if (end) return
        }
    }

    /**
     * Same teardown as finish, but no result is built, and the file is deleted when asked.
     */
    private fun stopInternal(deleteFile: Boolean) {
        running.set(false)
        paused.set(false)
        runCatching { audioRecord?.stop() }
        val th = worker
        worker = null
        if (th != null && th !== Thread.currentThread()) {
            runCatching { th.join(3_000) }
        }
        closePipeline(deleteFile)
        clearState()
    }

    private fun clearState() {
        accumulatedMs = 0L
        segmentStartedAt = 0L
        pcmFrames = 0L
        synchronized(lock) {
            levels.clear()
            levelBucket = -1
            recentPeak = 0.12f
            latestNorm = 0.05f
        }
    }

    /**
     * Each step is wrapped so that one failure does not skip the rest; the muxer is stopped only
     * if it was started. outFile is kept unless deleteFile is set.
     */
    private fun closePipeline(deleteFile: Boolean) {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { if (muxerStarted) muxer?.stop() }
        runCatching { muxer?.release() }
        muxer = null
        muxerStarted = false
        muxerTrack = -1
        runCatching { audioRecord?.release() }
        audioRecord = null
        val f = outFile
        if (deleteFile) {
            f?.delete()
            outFile = null
        }
        presentationTimeUs = 0L
    }
}
