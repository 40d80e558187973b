/*
 * Captures the screen through a rooted shell. A `su -c screenrecord` subprocess writes raw H.264
 * to stdout, an input thread copies that stream into a MediaCodec decoder, and an output thread
 * releases decoded buffers so they render onto an ImageReader surface. The reader's own
 * HandlerThread turns each image into a packed byte array for the bridge. start() builds the
 * reader, then the decoder bound to its surface, then the process, then both threads, and stop()
 * tears them down. The volatile running flag is the signal that every loop checks.
 */
package com.solvetor.android

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * Root-path screen capture using `screenrecord --output-format=h264 -` piped
 * into a [MediaCodec] H.264 decoder whose output lands on an
 * [ImageReader]. Each decoded frame is converted to a packed RGBA byte[] and
 * handed to [PythonBridge.pushRootFrame].
 */
class RootScreenrecord(
    private val bridge: PythonBridge,
    private val width: Int = 480,
    private val height: Int = 270,
    private val bitRate: Int = 4_000_000,
    private val fps: Int = 30,
) {
    companion object {
        private const val TAG = "RootScreenrecord"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * Size of each read from screenrecord's stdout; one read can span several decoder input
         * buffers and is split in the pump's inner loop.
         */
        private const val INPUT_CHUNK = 65536
    }

    /**
     * Read by the pump and drain threads without locking; clearing it is what makes both loops
     * exit.
     */
    @Volatile
    private var running = false
    /**
     * Replaced by the input thread on each respawn and destroyed by stop() on another thread,
     * hence volatile.
     */
    @Volatile
    private var process: Process? = null

    private var imageReader: ImageReader? = null
    private var decoder: MediaCodec? = null
    private var inputThread: Thread? = null
    private var outputThread: Thread? = null
    private var readerThread: HandlerThread? = null

    /**
     * Incremented on the reader thread after each successful bridge push, and never reset by
     * start() or stop().
     */
    private val framesDeliveredCounter = AtomicInteger(0)
    val framesDelivered: Int get() = framesDeliveredCounter.get()
    val hasProducedFrame: Boolean get() = framesDelivered > 0

    fun start(): Boolean {
        // A second start() while running returns true without building a second pipeline.
        if (running) return true
        running = true
        // Clearing stopped re-arms stop() so the next teardown actually runs.
        stopped = false

        return try {
            imageReader = buildImageReader()
            // The decoder needs the reader's surface at configure time, so the reader must exist
            // first.
            decoder = buildDecoder(imageReader!!)
            process = spawnScreenrecord()
                ?: run {
                    stop()
                    return false
                }
            startInputPump(process!!.inputStream, decoder!!)
            startOutputDrain(decoder!!)
            Log.i(TAG, "Root capture pipeline started (${width}x${height} @ ${fps}fps)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start root capture", e)
            stop()
            false
        }
    }

    @Volatile
    private var stopped = false

    /**
     * Synchronized so concurrent callers cannot run the teardown in parallel; with the stopped
     * flag, only the first call after start() does work.
     */
    @Synchronized
    fun stop() {
        // stop() can be reached from a failed start() and from outside; this flag makes later
        // calls do nothing until start() clears it again.
        if (stopped) return
        stopped = true
        running = false

        // Stop decoder first so no further surface writes happen.
        runCatching { decoder?.stop() }
        // Interrupting wakes the pump from its 500 ms respawn sleep; each join below waits at most
        // 500 ms.
        inputThread?.interrupt()
        outputThread?.interrupt()
        runCatching { inputThread?.join(500) }
        runCatching { outputThread?.join(500) }
        inputThread = null
        outputThread = null

        // Kill any screenrecord subprocess by process name before releasing
        // the decoder and surfaces.
        runCatching { Root.runAsRoot("pkill -TERM screenrecord", 2) }
        runCatching { decoder?.release() }
        decoder = null
        runCatching { imageReader?.setOnImageAvailableListener(null, null) }
        runCatching { imageReader?.close() }
        imageReader = null
        // quitSafely lets image callbacks already due finish before the reader's looper ends.
        readerThread?.quitSafely()
        runCatching { readerThread?.join(500) }
        readerThread = null
        // Destroying the Process object covers the su wrapper, which the pkill by name does not
        // target.
        runCatching { process?.destroy() }
        process = null
        Log.i(TAG, "Root capture pipeline stopped (frames delivered: $framesDelivered)")
    }

    private fun buildImageReader(): ImageReader {
        // Images are handled on this dedicated looper thread, so conversion and the bridge call
        // stay off the caller's thread.
        val thread = HandlerThread("RootReader").also { it.start() }
        readerThread = thread
        val handler = Handler(thread.looper)
        // Two images at most, so the decoder can write one while the listener holds the other.
        val reader = ImageReader.newInstance(
            width, height, PixelFormat.RGBA_8888, 2,
        )
        reader.setOnImageAvailableListener({ r ->
            val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                val planes = img.planes
                val buffer = planes[0].buffer
                val rowStride = planes[0].rowStride
                val pixelStride = planes[0].pixelStride
                // Example: width 480 at 4 bytes per pixel gives 1920; if rowStride is also 1920
                // the buffer is already packed and copied in one call.
                val packed = if (rowStride == width * pixelStride) {
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                } else {
                    // Rows are padded (rowStride > width*pixelStride): copy
                    // only each row's pixel bytes.
                    val rowBytes = width * pixelStride
                    val out = ByteArray(width * height * 4)
                    for (y in 0 until height) {
                        // Source row y starts at y*rowStride but lands at y*rowBytes, e.g. row 1
                        // reads from 2048 and writes at 1920 when rowStride is 2048.
                        buffer.position(y * rowStride)
                        buffer.get(out, y * rowBytes, rowBytes)
                    }
                    out
                }
                bridge.pushRootFrame(packed, width, height)
                framesDeliveredCounter.incrementAndGet()
            } catch (e: Exception) {
                Log.w(TAG, "Root frame delivery failed: ${e.message}")
            } finally {
                // Closing in finally returns the image even when delivery throws; otherwise both
                // slots stay held and no further image can be acquired.
                img.close()
            }
        }, handler)
        return reader
    }

    private fun buildDecoder(reader: ImageReader): MediaCodec {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        }
        val codec = MediaCodec.createDecoderByType(MIME_TYPE)
        // Passing the reader's surface makes decoded frames render straight into the ImageReader
        // instead of into output byte buffers.
        codec.configure(format, reader.surface, null, 0)
        codec.start()
        return codec
    }

    /**
     * Spawn one `su -c screenrecord --output-format=h264 ... -` subprocess,
     * or return null if it can't be started.
     */
    private fun spawnScreenrecord(): Process? {
        // --time-limit=180 ends each run after 180 seconds, which the input pump sees as end of
        // stream and answers by respawning; the trailing '-' sends the stream to stdout.
        val cmd = buildString {
            append("screenrecord")
            append(" --output-format=h264")
            append(" --size=${width}x$height")
            append(" --bit-rate=$bitRate")
            append(" --time-limit=180")
            append(" -")
        }
        return try {
            // The whole command is a single argument to su -c, so su's shell parses it.
            Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to spawn `su -c screenrecord`: ${e.message}")
            null
        }
    }

    // Feeds screenrecord's H.264 output into the decoder, respawning
    // screenrecord whenever its stream ends while still running.
    private fun startInputPump(initialStream: InputStream, codec: MediaCodec) {
        val thread = Thread(
            {
                val buf = ByteArray(INPUT_CHUNK)
                var stream = initialStream
                try {
                    while (running) {
                        // A read failure while still running is turned into -1 so the respawn
                        // branch below handles it like EOF.
                        val read = try {
                            stream.read(buf)
                        } catch (e: Exception) {
                            // Expected when `stop()` tears down the subprocess
                            // mid-read — don't treat it as a real error.
                            if (!running) break
                            Log.w(TAG, "screenrecord read error: ${e.message}")
                            -1
                        }
                        if (read <= 0) {
                            // screenrecord hit its time limit or the pipe hit
                            // EOF. Respawn if we're still running.
                            if (!running) break
                            Log.i(TAG, "screenrecord EOF — respawning")
                            // The old process is destroyed before a new one is spawned; if
                            // spawning fails the loop sleeps 500 ms and retries while running
                            // stays true.
                            runCatching { process?.destroy() }
                            val next = spawnScreenrecord()
                            if (next == null) {
                                Thread.sleep(500)
                                continue
                            }
                            // Updating process makes stop() destroy the current subprocess rather
                            // than the finished one.
                            process = next
                            stream = next.inputStream
                            continue
                        }
                        var queued = 0
                        // Example: a 65536-byte read with input buffers of capacity 32768 is
                        // queued as two chunks of 32768; clearing running mid-read drops the
                        // remainder.
                        while (queued < read && running) {
                            // 50 ms timeout; a negative index means no buffer was free, so the
                            // loop tries again.
                            val index = codec.dequeueInputBuffer(50_000)
                            if (index < 0) continue
                            val inputBuffer = codec.getInputBuffer(index) ?: continue
                            inputBuffer.clear()
                            val toCopy = minOf(read - queued, inputBuffer.capacity())
                            inputBuffer.put(buf, queued, toCopy)
                            // Presentation time comes from System.nanoTime at queue time,
                            // converted to microseconds.
                            val pts = System.nanoTime() / 1000
                            codec.queueInputBuffer(index, 0, toCopy, pts, 0)
                            queued += toCopy
                        }
                    }
                } catch (_: InterruptedException) {
                    // pipeline shutdown
                } catch (e: Exception) {
                    Log.w(TAG, "Input pump error: ${e.message}")
                }
            },
            "RootDecoderInput",
        )
        thread.start()
        inputThread = thread
    }

    private fun startOutputDrain(codec: MediaCodec) {
        val thread = Thread(
            {
                val info = MediaCodec.BufferInfo()
                try {
                    while (running) {
                        // Waits up to 50 ms per call; negative results such as timeouts are
                        // ignored and the loop polls again.
                        val index = codec.dequeueOutputBuffer(info, 50_000)
                        if (index >= 0) {
                            // render=true sends the buffer to the ImageReader surface, which fires
                            // the reader's image listener.
                            codec.releaseOutputBuffer(index, true)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                Log.i(TAG, "Decoder reported EOS")
                                break
                            }
                        }
                    }
                } catch (_: InterruptedException) {
                } catch (e: Exception) {
                    Log.w(TAG, "Output drain error: ${e.message}")
                }
            },
            "RootDecoderOutput",
        )
        thread.start()
        outputThread = thread
    }
}
