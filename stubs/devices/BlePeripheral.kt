// Stands in for a BLE peripheral, on Robolectric's Bluetooth shadows: it switches the adapter on,
// advertises an address, an optional local name and an RSSI, and on connection offers one GATT
// service holding a write characteristic, whose writes are confirmed. [PermissionCheckingLeScanner]
// stands in for the Bluetooth stack's BLUETOOTH_SCAN check when a scan starts.
package com.solvetor.android.devices

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner

class BlePeripheral(context: Context, val address: String, writeCharUuid: UUID) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice(address)

    init {
        shadowOf(adapter).setEnabled(true)
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(address)
        }
    }

    /** Waits until a scan is listening, as advertisements only reach a running scan. */
    fun awaitScan() {
        repeat(500) {
            if (shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()) return
            Thread.sleep(10)
        }
        error("no scan started")
    }

    /** Sends one advertisement to the running scans, with [name] as its complete local name when given. */
    fun advertise(name: String?, rssi: Int) {
        val record = if (name == null) {
            byteArrayOf()
        } else {
            val bytes = name.toByteArray()
            byteArrayOf((bytes.size + 1).toByte(), ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE.toByte()) + bytes
        }
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            // Each result goes to every registered callback, ignoring the scan's filters and
            // settings, which a real scanner applies.
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** The bytes of the last write that reached the characteristic. */
    fun received(): ByteArray? = shadowOf(device).bluetoothGatts.lastOrNull()?.let { shadowOf(it).latestWrittenBytes }
}

/** Starting a scan without the BLUETOOTH_SCAN permission throws SecurityException, as on a device. */
@Implements(BluetoothLeScanner::class)
class PermissionCheckingLeScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        val context = RuntimeEnvironment.getApplication()
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Need android.permission.BLUETOOTH_SCAN")
        }
        super.startScan(filters, settings, callback)
    }
}
