/*
 * Decodes an MPEG audio file fully into interleaved 16-bit PCM in memory with JLayer, then plays
 * it through a Java Sound SourceDataLine from a daemon worker thread. Speed changes are done by
 * linear interpolation between frames, and muting writes zeros. load replaces the buffer under the
 * lock, while ensurePlaying, seekTo and pause start or stop the worker. setSpeed and setMuted only
 * change volatile fields that the worker reads once per chunk. samplePos counts interleaved
 * samples, is advanced by the worker and backs currentTimeSec. stopPlayback detaches the line and
 * thread under the lock before closing the line and briefly joining the thread.
 */
package org.mibetec.mibetec.desktop

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import kotlin.concurrent.thread
import kotlin.math.abs
import org.mibetec.mibetec.platform.AudioTrackPlayer

class DesktopAudioPlayer : AudioTrackPlayer {
    private val lock = Any()
    private var samples: ShortArray = ShortArray(0)
    private var sampleRate: Int = 44100
    private var channels: Int = 1
    /**
     * Fractional because speed steps need not be whole frames; frame 100 in stereo is 200.0.
     */
    @Volatile private var samplePos: Double = 0.0
    @Volatile private var playingFlag = false
    @Volatile private var finishedFlag = false
    @Volatile private var speedRate: Float = 1f
    @Volatile private var mutedFlag: Boolean = false
    @Volatile private var closedFlag = false
    private var workerThread: Thread? = null
    private var line: SourceDataLine? = null

    /**
     * Divides interleaved samples by rate times channels, so 88200 at 44100 Hz stereo gives 1.0 s.
     */
    override val currentTimeSec: Float
        get() = if (sampleRate <= 0 || channels <= 0) 0f else (samplePos / (sampleRate.toDouble() * channels)).toFloat()

    override val didFinishNaturally: Boolean
        get() = finishedFlag

    override fun load(file: File): Boolean {
        // Stopping first means no worker keeps playing the previous buffer once samples and
        // position are replaced.
        stopPlayback()
        return runCatching {
            val chunks = ArrayList<ShortArray>()
            var totalSamples = 0
            var detectedRate = 44100
            var detectedChannels = 1
            BufferedInputStream(FileInputStream(file), 32 * 1024).use { input ->
                val bitstream = Bitstream(input)
                val decoder = Decoder()
                while (true) {
                    val header = bitstream.readFrame() ?: break
                    val output = decoder.decodeFrame(header, bitstream) as SampleBuffer
                    // Each frame overwrites these, so the values from the last decoded frame win.
                    detectedRate = output.sampleFrequency
                    detectedChannels = output.channelCount
                    val frameLength = output.bufferLength
                    if (frameLength > 0) {
                        // Only the first bufferLength shorts are valid, so exactly that many are
                        // copied into a fresh array before the next frame is decoded.
                        val copy = ShortArray(frameLength)
                        System.arraycopy(output.buffer, 0, copy, 0, frameLength)
                        chunks += copy
                        totalSamples += frameLength
                    }
                    bitstream.closeFrame()
                }
                bitstream.close()
            }
            // A non-local return from load, so a file with no decodable samples yields false and
            // changes no state.
            if (totalSamples == 0) return false
            val merged = ShortArray(totalSamples)
            var writePos = 0
            chunks.forEach { chunk ->
                System.arraycopy(chunk, 0, merged, writePos, chunk.size)
                writePos += chunk.size
            }
            synchronized(lock) {
                samples = merged
                sampleRate = detectedRate
                channels = detectedChannels
                samplePos = 0.0
                finishedFlag = false
            }
            true
        }.getOrDefault(false)
    }

    override fun ensurePlaying(atSec: Float, speed: Float, muted: Boolean) {
        speedRate = speed.coerceIn(0.5f, 2f)
        mutedFlag = muted
        // While already playing, only speed and mute are updated and the position is left alone.
        if (playingFlag) return
        val targetPos = secToSample(atSec)
        // Drift under 0.14 s keeps the current position to avoid an audible jump; at 44100 Hz
        // stereo that is 12348 samples.
        if (abs(samplePos - targetPos) > (sampleRate * channels).toDouble() * 0.14) {
            samplePos = targetPos
        }
        startPlayback()
    }

    override fun pause() {
        stopPlayback()
    }

    override fun seekTo(sec: Float, resumePlaying: Boolean, speed: Float, muted: Boolean) {
        speedRate = speed.coerceIn(0.5f, 2f)
        mutedFlag = muted
        finishedFlag = false
        // The worker must stop before samplePos is set, or it would write its own position back
        // over the seek.
        stopPlayback()
        samplePos = secToSample(sec)
        if (resumePlaying) startPlayback()
    }

    override fun setSpeed(speed: Float) {
        speedRate = speed.coerceIn(0.5f, 2f)
    }

    override fun setMuted(muted: Boolean) {
        mutedFlag = muted
    }

    override fun close() {
        // Set first so that startPlayback refuses to start and any running worker loop ends.
        closedFlag = true
        stopPlayback()
        synchronized(lock) {
            samples = ShortArray(0)
        }
    }

    private fun secToSample(sec: Float): Double {
        // For example, 1.5 s at 44100 Hz is 66150 frames, which in stereo becomes 132300.0; the
        // result is clamped to the end of the buffer.
        val frames = (sec.coerceAtLeast(0f) * sampleRate).toLong()
        val maxFrames = (samples.size / channels).toLong()
        return frames.coerceIn(0L, maxFrames) * channels.toDouble()
    }

    private fun startPlayback() {
        synchronized(lock) {
            // These early returns leave every flag untouched.
            if (closedFlag || samples.isEmpty() || playingFlag) return
            playingFlag = true
            finishedFlag = false
            val pcm = samples
            val currentRate = sampleRate
            val currentChannels = channels
            // Signed 16-bit little-endian, matching the low-then-high byte order the worker
            // writes.
            val format = AudioFormat(currentRate.toFloat(), 16, currentChannels, true, false)
            val lineOut = runCatching {
                AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format)) as SourceDataLine
            }.getOrNull() ?: run {
                playingFlag = false
                return
            }
            runCatching {
                lineOut.open(format, 8192)
                lineOut.start()
            }.onFailure {
                runCatching { lineOut.close() }
                playingFlag = false
                return
            }
            line = lineOut
            // The worker uses the pcm, rate and channel values captured above, so a later load
            // does not change the layout this loop reads.
            workerThread = thread(name = "video-studio-audio", isDaemon = true) {
                val chunkFrames = 1024
                val outBuffer = ByteArray(chunkFrames * currentChannels * 2)
                try {
                    while (playingFlag && !closedFlag) {
                        // Read once per 1024-frame chunk, so changes take effect at most one chunk
                        // later.
                        val speedSnapshot = speedRate.toDouble()
                        val mutedSnapshot = mutedFlag
                        val totalFrames = pcm.size / currentChannels
                        var framePos = samplePos / currentChannels
                        // Stops one frame early because interpolation always reads frame i0 + 1.
                        if (framePos >= totalFrames - 1) {
                            finishedFlag = true
                            playingFlag = false
                            break
                        }
                        var outPos = 0
                        var framesOut = 0
                        // Linear interpolation between neighbouring frames at the current speed
                        while (framesOut < chunkFrames && framePos < totalFrames - 1) {
                            val i0 = framePos.toInt()
                            // At framePos 10.25 with s0 = 100 and s1 = 200, the output is 125; at
                            // speed 2, every other frame is skipped.
                            val frac = framePos - i0
                            var ch = 0
                            while (ch < currentChannels) {
                                val s0 = pcm[i0 * currentChannels + ch].toInt()
                                val s1 = pcm[(i0 + 1) * currentChannels + ch].toInt()
                                val mixed = if (mutedSnapshot) 0
                                else (s0 + ((s1 - s0) * frac)).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                outBuffer[outPos++] = (mixed and 0xFF).toByte()
                                outBuffer[outPos++] = ((mixed ushr 8) and 0xFF).toByte()
                                ch++
                            }
                            framePos += speedSnapshot
                            framesOut++
                        }
                        // Written back after each chunk so currentTimeSec and later seeks see the
                        // progress.
                        samplePos = framePos * currentChannels
                        // The write is skipped if a stop arrived while this chunk was being built.
                        if (outPos > 0 && playingFlag) {
                            lineOut.write(outBuffer, 0, outPos)
                        }
                    }
                } catch (_: Exception) {
                    // Any error ends playback; the line is released below
                } finally {
                    runCatching {
                        // A natural finish drains so the tail is heard; a stop flushes and
                        // discards queued audio instead.
                        if (finishedFlag) {
                            lineOut.drain()
                        } else {
                            lineOut.flush()
                        }
                        lineOut.stop()
                        lineOut.close()
                    }
                    synchronized(lock) {
                        // Only this worker's own line is cleared, so a line opened by a newer
                        // start stays registered.
                        if (line === lineOut) line = null
                        playingFlag = false
                    }
                }
            }
        }
    }

    private fun stopPlayback() {
        var lineRef: SourceDataLine?
        var threadRef: Thread?
        synchronized(lock) {
            // Clearing the flag makes the worker leave its loop at its next check.
            playingFlag = false
            lineRef = line
            line = null
            threadRef = workerThread
            workerThread = null
        }
        runCatching {
            lineRef?.stop()
            lineRef?.flush()
            lineRef?.close()
        }
        // The join is skipped when called from the worker itself and waits at most 250 ms.
        threadRef?.takeIf { it !== Thread.currentThread() }
            ?.let { worker -> runCatching { worker.join(250) } }
    }
}
