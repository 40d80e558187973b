// The app's Python side, played here: calls each bridge's entry points and prints what they return.
// Run it with `mvn -q test -Dtest=Example`; Robolectric is the Android host, stubs/devices the devices.
package com.solvetor.android.example

import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import com.solvetor.android.BleBridge
import com.solvetor.android.PythonBridge
import com.solvetor.android.RootScreenrecord
import com.solvetor.android.ScreenCapture
import com.solvetor.android.UsbSerialBridge
import com.solvetor.android.devices.BlePeripheral
import com.solvetor.android.devices.CdcAcmAdapter
import com.solvetor.android.devices.MediaProjectionService
import com.solvetor.android.devices.RootedDevice
import com.solvetor.android.devices.UsbPermissionDialog
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Registers the adapter stub's connection shadow, so the bridge's USB control and bulk transfers
 * land in the CdcAcmAdapter that owns the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CdcAcmAdapter.Connection::class])
class Example {
    /**
     * Each stub below is built on this application and hooks into its system services, so all of
     * them share one Bluetooth adapter, one UsbManager and one DisplayManager.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** The Python side's receiver of frames. */
    private val bridge = object : PythonBridge {
        // Frames are only printed; with 4 bytes per pixel, a 480x270 frame is 518400 bytes.
        override fun pushFrame(pixels: ByteArray, width: Int, height: Int) = println("frame ${width}x$height, ${pixels.size} bytes")
        override fun pushRootFrame(pixels: ByteArray, width: Int, height: Int) = println("root frame ${width}x$height, ${pixels.size} bytes")
    }

    @Test
    fun run() {
        ble()
        usbSerial()
        screenCapture()
        rootScreenrecord()
    }

    private fun ble() {
        println("== BLE")
        val writeChar = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val cube = BlePeripheral(context, "C0:FF:EE:00:00:01", writeChar)
        // This peripheral advertises without a name, which the scan lists with an empty name
        // field, as "C0:FF:EE:00:00:02||-71".
        val unnamed = BlePeripheral(context, "C0:FF:EE:00:00:02", writeChar)
        BleBridge.init(context)
        // scan() blocks, so it runs on a worker thread while the peripherals advertise.
        val scan = Executors.newSingleThreadExecutor().submit<List<String>> { BleBridge.scan(500) }
        // Advertisements reach only scans already listening, so sending them before the worker's
        // scan registers would lose them; waiting on one peripheral covers both.
        cube.awaitScan()
        cube.advertise("Cube", -58)
        unnamed.advertise(null, -71)
        // get() blocks until the 500 ms scan ends.
        scan.get().forEach { println("scan: $it") }
        // A handle of 1 or more means connected; -1 means failure, as with the unknown
        // characteristic at the end.
        val handle = BleBridge.connect(cube.address, writeChar.toString())
        println("connect: $handle")
        println("write with response: ${BleBridge.write(handle, byteArrayOf(1, 2, 3), true)}, received ${cube.received()?.toList()}")
        println("write without response: ${BleBridge.write(handle, byteArrayOf(4, 5), false)}, received ${cube.received()?.toList()}")
        BleBridge.disconnect(handle)
        println("disconnect: done")
        println("connect with a characteristic the peripheral lacks: ${BleBridge.connect(cube.address, UUID.randomUUID().toString())}")
    }

    private fun usbSerial() {
        println("== USB serial")
        // The adapter is attached under the default device name and without permission, so open()
        // below gets -1.
        val adapter = CdcAcmAdapter(context, 0x2341, 0x0043, "85736323", "Arduino", "Uno")
        // The keyboard has no CDC interfaces, so listDevices() prints only the Uno.
        CdcAcmAdapter.attachKeyboard(context)
        val dialog = UsbPermissionDialog(context)
        UsbSerialBridge.init(context)
        UsbSerialBridge.listDevices().forEach { println("device: $it") }
        println("open before permission: ${UsbSerialBridge.open(0x2341, 0x0043, "85736323", 115200)}")
        dialog.answer = true
        // openWithPermission waits for the permission broadcast on the main looper, so onWorker
        // runs it on another thread while this thread idles the looper.
        val handle = dialog.onWorker { UsbSerialBridge.openWithPermission(0x2341, 0x0043, "85736323", 115200) }
        println("openWithPermission, the user allows: $handle")
        UsbSerialBridge.write(handle, "hello".toByteArray())
        // The baud rate is read back from the little-endian line coding that the bridge sent while
        // opening, 115200 here.
        println("adapter received \"${String(adapter.received())}\" at ${adapter.baudRate} baud")
        UsbSerialBridge.close(handle)
        println("close: done")
        // Writing on a closed handle throws IllegalStateException; runCatching keeps the run going
        // so it can be printed.
        val mistake = runCatching { UsbSerialBridge.write(handle, "again".toByteArray()) }.exceptionOrNull()
        println("write after close: ${mistake?.javaClass?.simpleName}: ${mistake?.message}")
        // Plugged in again, the adapter has lost its permission; this time the user denies it.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(adapter.device, false)
        dialog.answer = false
        println("openWithPermission, the user denies: ${dialog.onWorker { UsbSerialBridge.openWithPermission(0x2341, 0x0043, "", 115200) }}")
    }

    private fun screenCapture() {
        println("== Screen capture")
        val displays = context.getSystemService(DisplayManager::class.java)!!
        // Drops the first display, the device's own, and prints each remaining display's name and
        // real size.
        fun listed() = displays.displays.drop(1).map { d -> Point().also(d::getRealSize).let { "${d.name} ${it.x}x${it.y}" } }
        val service = MediaProjectionService(context)
        val stopped = CountDownLatch(1)
        val capture = ScreenCapture(service.projection, context.resources.displayMetrics, bridge, 480, 270) {
            println("onProjectionStopped ran")
            stopped.countDown()
        }
        capture.start()
        println("virtual displays: ${listed()}")
        // A second start() on a running capture adds no display, so the listing stays the same.
        capture.start()
        println("after a second start(): ${listed()}")
        // Ends the projection as the system would, which reaches the callback ScreenCapture
        // registered; ScreenCapture then releases its display and runs the lambda.
        service.end()
        // The wait's result is ignored, so after 5 s the listing prints either way.
        stopped.await(5, TimeUnit.SECONDS)
        println("after the projection ended: ${listed()}")
    }

    private fun rootScreenrecord() {
        println("== Root screen capture")
        // Clears the start log and installs the counting H.264 decoder before capture starts;
        // SCREENRECORD_LOG must be set.
        val device = RootedDevice()
        val capture = RootScreenrecord(bridge)
        println("start: ${capture.start()}")
        // Gives screenrecord time to run; each run writes 3 slices of 21 bytes, and a restart
        // shows as a further start.
        Thread.sleep(1500)
        println("decoder fed ${device.bytesDecoded.get()} bytes; screenrecord started ${device.screenrecordStarts()} times")
        println("start() again while running: ${capture.start()}")
        Thread.sleep(500)
        println("decoder fed ${device.bytesDecoded.get()} bytes; screenrecord started ${device.screenrecordStarts()} times")
        capture.stop()
        println("after stop, screenrecord running: ${device.screenrecordRunning()}")
        // The stub decoder renders nothing, so this count is separate from the bytes fed above.
        println("framesDelivered: ${capture.framesDelivered}")
    }
}
