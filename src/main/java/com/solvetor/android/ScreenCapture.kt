/*
 * Captures the screen through a MediaProjection by mirroring it onto a VirtualDisplay whose
 * surface belongs to an ImageReader, then pushes each accepted frame to the bridge as a packed
 * RGBA byte array. start() creates one HandlerThread whose handler serves the projection callback,
 * the image listener and the virtual display, so all frame work runs on that thread. Frames are
 * throttled by wall-clock time to targetFps, and stop() can be reached from the caller or from the
 * projection's onStop.
 */
package com.solvetor.android

import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log

/**
 * Manages screen capture lifecycle via MediaProjection + VirtualDisplay + ImageReader.
 *
 * Captures at configurable resolution and target FPS, delivers raw frames to Python.
 */
class ScreenCapture(
    private val projection: MediaProjection,
    private val metrics: DisplayMetrics,
    private val bridge: PythonBridge,
    private val targetWidth: Int = 480,
    private val targetHeight: Int = 270,
    private val targetFps: Int = 30,
    private val onProjectionStopped: () -> Unit = {},
) {
    companion object {
        private const val TAG = "ScreenCapture"
        private const val VIRTUAL_DISPLAY_NAME = "SolveTorCapture"
    }

    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null
    private var projectionCallback: MediaProjection.Callback? = null

    @Volatile
    private var running = false

    // Minimum gap between delivered frames: at 30 fps, 1000/30 is 33 ms by integer division. A
    // targetFps of 0 makes this division throw ArithmeticException during construction.
    private val frameIntervalMs = 1000L / targetFps
    // Touched only inside the image listener, which runs on the capture thread.
    private var lastFrameTimeMs = 0L

    fun start() {
        // Repeated start() calls are ignored while running.
        if (running) return
        running = true

        // Create background thread for image processing
        captureThread = HandlerThread("SolveTor-Capture").also { it.start() }
        captureHandler = Handler(captureThread!!.looper)

        // Handle projection being stopped externally (notification dismiss, etc.)
        projection.registerCallback(object : MediaProjection.Callback() {
            // Runs on captureHandler; after stop() tears down the capture, onProjectionStopped
            // informs the owner.
            override fun onStop() {
                Log.i(TAG, "MediaProjection stopped (external)")
                stop()
                onProjectionStopped()
            }
        }.also { projectionCallback = it }, captureHandler)

        val reader = ImageReader.newInstance(
            targetWidth,
            targetHeight,
            PixelFormat.RGBA_8888,
            2 // double-buffer
        )
        imageReader = reader

        reader.setOnImageAvailableListener({ r ->
            if (!running) return@setOnImageAvailableListener

            // Throttle to target FPS
            val now = System.currentTimeMillis()
            // Example: at 30 fps, an image 20 ms after the last delivered one is dropped, while
            // one 40 ms after is delivered.
            if (now - lastFrameTimeMs < frameIntervalMs) {
                r.acquireLatestImage()?.close() // must close to free buffer
                return@setOnImageAvailableListener
            }

            // Both this acquire and the throttle's acquire take the newest image, discarding older
            // queued ones.
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                val plane = image.planes[0]
                val buffer = plane.buffer
                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride

                // Handle stride padding: if rowStride != width * pixelStride,
                // we need to copy row-by-row to remove padding
                val pixels: ByteArray
                if (rowStride == targetWidth * pixelStride) {
                    // No padding — direct copy
                    pixels = ByteArray(buffer.remaining())
                    buffer.get(pixels)
                } else {
                    // Strip padding — copy each row's actual pixels
                    val rowBytes = targetWidth * pixelStride
                    pixels = ByteArray(targetWidth * targetHeight * 4)
                    for (y in 0 until targetHeight) {
                        // Row y is read from y*rowStride and written at y*rowBytes, so the padding
                        // at each row's end is skipped.
                        buffer.position(y * rowStride)
                        buffer.get(pixels, y * rowBytes, rowBytes)
                    }
                }

                bridge.pushFrame(pixels, targetWidth, targetHeight)
                // The timestamp advances only after a successful push, so a failed frame does not
                // delay the next one.
                lastFrameTimeMs = now
            } catch (e: Exception) {
                Log.w(TAG, "Frame processing error: ${e.message}")
            } finally {
                // finally frees the image slot even when the bridge throws.
                image.close()
            }
        }, captureHandler)

        // AUTO_MIRROR makes the virtual display show the main display's content at the target
        // size.
        virtualDisplay = projection.createVirtualDisplay(
            VIRTUAL_DISPLAY_NAME,
            targetWidth,
            targetHeight,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            captureHandler,
        )

        Log.i(TAG, "Screen capture started (${targetWidth}x${targetHeight} @ ${targetFps}fps)")
    }

    // Unlike the root path's stop(), there is no guard, so every call runs the teardown; each step
    // tolerates fields that are already null.
    fun stop() {
        running = false

        // Each step is wrapped independently so a single failure
        // doesn't skip the remaining cleanup and leave system
        // resources leaking.
        runCatching { imageReader?.setOnImageAvailableListener(null, null) }
        // Once unregistered, a later projection onStop no longer calls stop() or
        // onProjectionStopped.
        runCatching { projectionCallback?.let(projection::unregisterCallback) }
        projectionCallback = null
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null

        captureThread?.quitSafely()
        runCatching { captureThread?.join(500) }
        captureThread = null
        captureHandler = null

        // The reader is closed only after the thread that runs its listener has been told to quit.
        runCatching { imageReader?.close() }
        imageReader = null

        Log.i(TAG, "Screen capture stopped")
    }
}
