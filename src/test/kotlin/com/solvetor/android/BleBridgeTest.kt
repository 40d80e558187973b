/*
 * Tests BleBridge against two BlePeripheral stubs on Robolectric's Bluetooth shadows, with init()
 * run before each test. Scans run on a worker thread while the peripherals advertise, and they
 * return "address|name|rssi" entries. connect gives a handle of 1 or more, or -1 on failure, and
 * writes succeed with or without response until disconnect. A scan without BLUETOOTH_SCAN, or with
 * the adapter off, returns an empty list rather than throwing.
 */
package com.solvetor.android

import android.Manifest
import android.bluetooth.BluetoothManager
import com.solvetor.android.devices.BlePeripheral
import com.solvetor.android.devices.PermissionCheckingLeScanner
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BleBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val writeChar = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    /**
     * The peripherals are built for each test instance and switch the adapter on before any scan
     * or connect.
     */
    private val peripheral = BlePeripheral(context, "C0:FF:EE:00:00:01", writeChar)
    private val other = BlePeripheral(context, "C0:FF:EE:00:00:02", writeChar)

    @Before
    fun setUp() = BleBridge.init(context)

    /** Scans on a worker thread, as callers do, while [advertise] runs. */
    private fun scanWhile(advertise: () -> Unit): List<String> {
        val scan = Executors.newSingleThreadExecutor().submit<List<String>> { BleBridge.scan(300) }
        // Both peripherals share the adapter's scanner, so waiting on one of them is enough before
        // either advertises.
        peripheral.awaitScan()
        advertise()
        return scan.get()
    }

    @Test
    fun scanConnectWriteDisconnect() {
        val found = scanWhile {
            peripheral.advertise("Cube", -58)
            other.advertise(null, -71)
        }
        // The nameless advertisement leaves the middle field empty.
        assertEquals(listOf("C0:FF:EE:00:00:01|Cube|-58", "C0:FF:EE:00:00:02||-71"), found)

        val handle = BleBridge.connect(peripheral.address, writeChar.toString())
        assertTrue(handle >= 1)
        assertTrue(BleBridge.write(handle, byteArrayOf(1, 2, 3), true))
        assertArrayEquals(byteArrayOf(1, 2, 3), peripheral.received())
        assertTrue(BleBridge.write(handle, byteArrayOf(4, 5), false))
        assertArrayEquals(byteArrayOf(4, 5), peripheral.received())
        BleBridge.disconnect(handle)
        assertFalse(BleBridge.write(handle, byteArrayOf(6), true))
    }

    @Test
    @Config(shadows = [PermissionCheckingLeScanner::class])
    fun scanKeepsFirstSeenOrderAndLatestAdvertisementAndIsEmptyWithoutPermissionOrWithAdapterOff() {
        // The permission-checking scanner throws SecurityException here, yet scan() still returns
        // an empty list.
        assertEquals(emptyList<String>(), BleBridge.scan(300))
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val found = scanWhile {
            peripheral.advertise("Cube", -58)
            other.advertise("Other", -71)
            peripheral.advertise("Cube 2", -40)
        }
        // The repeated address keeps the place where it was first seen but takes its latest name
        // and RSSI.
        assertEquals(listOf("C0:FF:EE:00:00:01|Cube 2|-40", "C0:FF:EE:00:00:02|Other|-71"), found)

        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        assertEquals(emptyList<String>(), BleBridge.scan(300))
    }

    @Test
    fun connectFailuresGiveMinusOne() {
        assertEquals(-1, BleBridge.connect("not an address", writeChar.toString()))
        assertEquals(-1, BleBridge.connect(peripheral.address, "not-a-uuid"))
        // A well-formed UUID that the peripheral's service lacks fails the same way as a bad
        // address.
        assertEquals(-1, BleBridge.connect(peripheral.address, UUID.randomUUID().toString()))
    }

    @Test
    fun writeOnUnknownHandleFails() {
        assertFalse(BleBridge.write(9999, byteArrayOf(1), true))
        assertFalse(BleBridge.write(9999, byteArrayOf(1), false))
    }
}
