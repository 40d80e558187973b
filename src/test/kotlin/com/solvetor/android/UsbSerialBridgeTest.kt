/*
 * Tests UsbSerialBridge against CdcAcmAdapter stubs attached through Robolectric's UsbManager
 * shadow, with UsbPermissionDialog answering permission requests. Listing leaves out devices that
 * are not serial adapters. open() succeeds only on devices already permitted and matches a serial
 * when one is given, while openWithPermission asks first and gives -1 when denied. A handle works
 * for writes until close(), after which writes throw.
 */
package com.solvetor.android

import android.hardware.usb.UsbManager
import com.solvetor.android.devices.CdcAcmAdapter
import com.solvetor.android.devices.UsbPermissionDialog
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CdcAcmAdapter.Connection::class])
class UsbSerialBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Used to grant permission directly, skipping the dialog.
     */
    private val usbManager = shadowOf(context.getSystemService(UsbManager::class.java))
    /**
     * Replaces UsbManager's service, so permission requests reach the dialog; while answer is
     * null, no request is answered.
     */
    private val dialog = UsbPermissionDialog(context)

    @Before
    fun setUp() {
        // The bridge registers its permission receiver once per process, but each Robolectric test
        // runs on a new application, so the registration is made again here.
        ReflectionHelpers.getStaticField<AtomicBoolean>(UsbSerialBridge::class.java, "initialized").set(false)
        UsbSerialBridge.init(context)
    }

    @Test
    fun listOpenWriteClose() {
        val adapter = CdcAcmAdapter(context, 0x2341, 0x0043, "85736323", "Arduino", "Uno")
        CdcAcmAdapter.attachKeyboard(context)
        // Entries read vendor|product|serial|name, with four-digit lower-case hex ids; the
        // keyboard is left out.
        assertEquals(listOf("2341|0043|85736323|Arduino Uno"), UsbSerialBridge.listDevices())
        // The adapter is attached without permission, so open(), which does not ask for it, fails.
        assertEquals(-1, UsbSerialBridge.open(0x2341, 0x0043, "85736323", 115200))

        dialog.answer = true
        // Runs on a worker because it waits for the permission broadcast, which this thread
        // delivers by idling the main looper.
        val handle = dialog.onWorker { UsbSerialBridge.openWithPermission(0x2341, 0x0043, "85736323", 115200) }
        assertTrue(handle >= 1)
        UsbSerialBridge.write(handle, "hello".toByteArray())
        assertEquals("hello", String(adapter.received()))
        assertEquals(115200, adapter.baudRate)
        UsbSerialBridge.close(handle)
        assertThrows(IllegalStateException::class.java) { UsbSerialBridge.write(handle, byteArrayOf(1)) }
    }

    @Test
    fun entriesUseLowerCaseHexIdsAndNameFallbacks() {
        // Distinct device names keep the three adapters apart, since the stub and UsbManager key
        // devices by name.
        CdcAcmAdapter(context, 0x1A86, 0x7523, "S1", null, "Serial", "/dev/bus/usb/001/010")
        CdcAcmAdapter(context, 0x1A86, 0x7524, "S2", "Acme", " ", "/dev/bus/usb/001/011")
        CdcAcmAdapter(context, 0x1A86, 0x7525, "S3", "", null, "/dev/bus/usb/001/012")
        // A missing or blank manufacturer becomes "USB" and a blank product is dropped; with
        // neither, the name falls back to "USB vid:pid". sorted() keeps the check independent of
        // listing order.
        assertEquals(
            listOf("1a86|7523|S1|USB Serial", "1a86|7524|S2|Acme", "1a86|7525|S3|USB 1a86:7525"),
            UsbSerialBridge.listDevices().sorted(),
        )
    }

    @Test
    fun openMatchesTheSerialWhenOneIsGiven() {
        val first = CdcAcmAdapter(context, 0x2341, 0x0043, "AAA", "Arduino", "Uno", "/dev/bus/usb/001/010")
        val second = CdcAcmAdapter(context, 0x2341, 0x0043, "BBB", "Arduino", "Uno", "/dev/bus/usb/001/011")
        // Permission is granted up front, so open() needs no dialog.
        usbManager.addOrUpdateUsbDevice(first.device, true)
        usbManager.addOrUpdateUsbDevice(second.device, true)

        assertEquals(-1, UsbSerialBridge.open(0x2341, 0x0043, "CCC", 9600))
        val handle = UsbSerialBridge.open(0x2341, 0x0043, "BBB", 9600)
        UsbSerialBridge.write(handle, "x".toByteArray())
        assertEquals("x", String(second.received()))
        // Bytes reach only the adapter whose serial matched.
        assertEquals(0, first.received().size)
        UsbSerialBridge.close(handle)
    }

    @Test
    fun deniedOrUnansweredPermissionFails() {
        val adapter = CdcAcmAdapter(context, 0x2341, 0x0043, "85736323", "Arduino", "Uno")
        dialog.answer = false
        assertEquals(-1, dialog.onWorker { UsbSerialBridge.openWithPermission(0x2341, 0x0043, "", 115200) })
        assertFalse(dialog.onWorker { UsbSerialBridge.requestPermissionBlocking(adapter.device.deviceName) })

        dialog.answer = null
        // With no answer, no broadcast ever comes, so this call runs on this thread and gives up
        // once the bound of 200 runs out.
        assertFalse(UsbSerialBridge.requestPermissionBlocking(adapter.device.deviceName, 200))
    }

    @Test
    fun closeOfAnUnknownHandleIsHarmless() {
        UsbSerialBridge.close(9999)
    }
}
