/*
 * Tests RootScreenrecord against the RootedDevice stub. start() must feed screenrecord's output to
 * the decoder and restart screenrecord after it exits, and stop() must end it, also after a
 * restart on the same instance. Root.runAsRoot must report exit codes and kill a command that
 * outlives its timeout.
 */
package com.solvetor.android

import com.solvetor.android.devices.RootedDevice
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootScreenrecordTest {
    private val bridge = object : PythonBridge {
        override fun pushFrame(pixels: ByteArray, width: Int, height: Int) = Unit
        override fun pushRootFrame(pixels: ByteArray, width: Int, height: Int) = Unit
    }

    @Test
    fun startFeedsScreenrecordsStreamToTheDecoderAndStopEndsItEachTime() {
        val device = RootedDevice()
        val capture = RootScreenrecord(bridge)
        assertTrue(capture.start())
        // Each screenrecord run writes 3 slices of 21 bytes; a second run shows the respawn.
        repeat(100) { if (device.screenrecordStarts() < 2 || device.bytesDecoded.get() <= 63) Thread.sleep(50) }
        // 63 bytes is one run's output, so passing both checks needs a second run whose bytes
        // reached the decoder; the poll above allows about 5 s.
        assertTrue(device.screenrecordStarts() >= 2)
        assertTrue(device.bytesDecoded.get() > 63)
        capture.stop()
        assertFalse(device.screenrecordRunning())

        // Started again after stop(), the instance runs a new pipeline, which stop() ends too.
        val starts = device.screenrecordStarts()
        assertTrue(capture.start())
        repeat(100) { if (device.screenrecordStarts() == starts) Thread.sleep(50) }
        assertTrue(device.screenrecordStarts() > starts)
        capture.stop()
        assertFalse(device.screenrecordRunning())
    }

    @Test
    fun runAsRootTellsExitCodesAndEndsTheProcessOnTimeout() {
        assertTrue(Root.runAsRoot("exit 0", 2))
        assertFalse(Root.runAsRoot("exit 3", 2))

        val pidFile = File.createTempFile("root", ".pid").apply { deleteOnExit() }
        val started = System.nanoTime()
        // exec makes sleep take over the shell's pid, so the pid file names the process that the 1
        // s timeout must destroy.
        assertFalse(Root.runAsRoot("echo \$\$ > $pidFile; exec sleep 30", 1))
        assertTrue(System.nanoTime() - started < 5_000_000_000L)
        val stat = File("/proc/${pidFile.readText().trim()}/stat")
        // Killed, the process is gone once reaped; until then its state reads Z.
        fun alive() = runCatching { stat.readText().substringAfterLast(") ")[0] != 'Z' }.getOrDefault(false)
        // Allows about 2 s for the kill to take effect.
        repeat(40) { if (alive()) Thread.sleep(50) }
        assertFalse(alive())
    }
}
