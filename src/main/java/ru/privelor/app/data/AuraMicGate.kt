/*
 * Gates 16-bit little-endian PCM microphone audio in place. Each buffer's RMS feeds a smoothed
 * envelope and an adaptive noise floor, and the gate opens when the envelope reaches a threshold
 * 18 dB above the floor, clamped to -44..-30 dB. The fields carry state across buffers, so one
 * instance must receive buffers in stream order. Once open, the gate holds and closes only after
 * the envelope has stayed 6 dB below the open threshold long enough; per-sample gain then ramps
 * toward 1 in about 4 ms or toward 0 in about 90 ms.
 */
package ru.privelor.app.data

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.webrtc.audio.AudioRecordDataCallback

/**
 * Voice-tuned noise gate for the microphone capture stream.
 * Runs on the audio record data callback (in-place).
 */
class AuraMicGate : AudioRecordDataCallback {

    // RMS envelope and adaptive noise floor drive the gate.
    private var env = 0.0
    /**
     * Starting floor; each buffer clamps it to 3e-5..0.05, roughly -90 to -26 dBFS.
     */
    private var floor = 3e-4
    private var gain = 0.0
    /**
     * Hold countdown, measured in 16-bit samples and reduced by each buffer's sample count.
     */
    private var holdLeft = 0
    private var open = false

    // The engine hands over the whole recorded buffer, so it is read to its capacity.
    override fun onAudioDataRecorded(audioFormat: Int, channelCount: Int, sampleRate: Int, audioBuffer: ByteBuffer) {
        onBuffer(audioBuffer, audioFormat, channelCount, sampleRate, audioBuffer.capacity(), 0L)
    }

    fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long {
        // Other encodings, a non-positive rate or fewer than two samples leave the buffer
        // untouched.
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT || sampleRate <= 0 || bytesRead < 4) {
            return captureTimeNs
        }
        // n counts every 16-bit value; channelCount is not used, so interleaved channels are
        // measured as one stream.
        val n = bytesRead / 2
        if (n <= 0) return captureTimeNs
        val prevOrder = buffer.order()
        // Absolute getShort and putShort follow the buffer's byte order, so it is switched to
        // little-endian here and restored before returning.
        buffer.order(ByteOrder.LITTLE_ENDIAN)

        var sumSq = 0.0
        for (i in 0 until n) { val f = buffer.getShort(i * 2) / 32768.0; sumSq += f * f }
        val rms = sqrt(sumSq / n)
        val dt = n.toDouble() / sampleRate
        // One-pole coefficients from time constants: at 48 kHz with 480 samples, dt is 0.01 s, so
        // attack is 1-e^-2 ≈ 0.86 and release is 1-e^-0.125 ≈ 0.12.
        val aAtk = 1.0 - exp(-dt / 0.005)
        val aRel = 1.0 - exp(-dt / 0.08)

        env += (rms - env) * (if (rms > env) aAtk else aRel)
        // Adaptive noise floor: track down toward the envelope, leak up slowly
        // (faster while the gate is closed).
        if (env < floor) {
            floor += (env - floor) * (1.0 - exp(-dt / 0.25))
        } else {
            // When rising, the floor grows 2.5 dB per second while the gate is closed and 0.4 dB
            // per second while it is open.
            floor *= 10.0.pow(((if (open) 0.4 else 2.5) * dt) / 20.0)
        }
        floor = min(0.05, max(3e-5, floor))

        val envDb = 20.0 * log10(env + 1e-9)
        val autoOpen = 20.0 * log10(floor) + AUTO_OFFSET_DB
        // Example: a floor of 1e-3 is -60 dB, so the gate opens at -42 dB and closes below -48 dB;
        // a floor of 1e-4 gives -62 dB, which is clamped up to -44.
        val openDb = min(AUTO_MAX_DB, max(AUTO_MIN_DB, autoOpen))
        val closeDb = openDb - HYSTERESIS_DB

        if (envDb >= openDb) {
            open = true
            // Every loud buffer rearms the full 320 ms hold, which is 15360 samples at 48 kHz.
            holdLeft = (HOLD_SEC * sampleRate).toInt()
        } else if (open) {
            if (envDb < closeDb) {
                holdLeft -= n
                if (holdLeft <= 0) open = false
            } else {
                // Between the two thresholds, the hold is topped up to at least 120 ms, so the
                // countdown runs only while the envelope is below closeDb.
                holdLeft = max(holdLeft, (SHORT_HOLD_SEC * sampleRate).toInt())
            }
        }

        val target = if (open) 1.0 else 0.0
        // Per-sample ramp steps: at 48 kHz the attack step is 1/192, so opening takes 192 samples,
        // and the release step is 1/4320.
        val gAtk = 1.0 / (ATTACK_SEC * sampleRate)
        val gRel = 1.0 / (RELEASE_SEC * sampleRate)
        var g = gain
        for (i in 0 until n) {
            if (g < target) g = min(target, g + gAtk) else if (g > target) g = max(target, g - gRel)
            // Scaling uses 32768 but writing back uses 32767, so at full gain a -32768 sample
            // becomes -32767.
            buffer.putShort(i * 2, (((buffer.getShort(i * 2) / 32768.0) * g).coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort())
        }
        gain = g
        // Zero any leftover capacity past bytesRead.
        val cap = buffer.capacity()
        var p = bytesRead
        // Writes zero shorts from bytesRead up to the last full pair below capacity; an odd
        // trailing byte is left as is.
        while (p + 1 < cap) { buffer.putShort(p, 0); p += 2 }
        buffer.order(prevOrder)
        return captureTimeNs
    }

    private companion object {
        private const val ATTACK_SEC = 0.004
        private const val RELEASE_SEC = 0.090
        private const val HOLD_SEC = 0.320
        private const val SHORT_HOLD_SEC = 0.120
        private const val HYSTERESIS_DB = 6.0
        private const val AUTO_OFFSET_DB = 18.0
        private const val AUTO_MIN_DB = -44.0
        private const val AUTO_MAX_DB = -30.0
    }
}
