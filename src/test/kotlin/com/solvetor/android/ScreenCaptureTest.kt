/*
 * Checks that ScreenCapture keeps at most one virtual display named SolveTorCapture, 480x270 when
 * no size is given. The display is released both on stop() and when the projection ends through
 * the stub service, and the latter also runs the stop callback.
 */
package com.solvetor.android

import android.graphics.Point
import android.hardware.display.DisplayManager
import com.solvetor.android.devices.MediaProjectionService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val displays = context.getSystemService(DisplayManager::class.java)!!
    private val bridge = object : PythonBridge {
        override fun pushFrame(pixels: ByteArray, width: Int, height: Int) = Unit
        override fun pushRootFrame(pixels: ByteArray, width: Int, height: Int) = Unit
    }

    private fun captureDisplays() = displays.displays.filter { it.name == "SolveTorCapture" }

    @Test
    fun startCreatesOneDisplayThatStopOrTheProjectionsEndReleases() {
        val capture = ScreenCapture(MediaProjectionService(context).projection, context.resources.displayMetrics, bridge)
        capture.start()
        // A second start() must not add a display, which single() below checks.
        capture.start()
        val display = captureDisplays().single()
        assertEquals(Point(480, 270), Point().also(display::getRealSize))
        capture.stop()
        assertEquals(0, captureDisplays().size)

        val service = MediaProjectionService(context)
        val stopped = CountDownLatch(1)
        ScreenCapture(service.projection, context.resources.displayMetrics, bridge) { stopped.countDown() }.start()
        assertEquals(1, captureDisplays().size)
        service.end()
        // The callback can come on another thread, so the latch waits up to 5 s before the display
        // count is read.
        assertTrue(stopped.await(5, TimeUnit.SECONDS))
        assertEquals(0, captureDisplays().size)
    }
}
