package com.solvetor.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Static entry points that bridge blocking callers onto Android's async GATT API.
 *
 *  - [scan] BLOCKS for up to `timeoutMs` (4 s by default), so callers should
 *    run it on a worker thread.
 *  - [connect] blocks until service discovery completes (or a hard timeout);
 *    a `-1` return means the peripheral never became ready or lacks the
 *    requested characteristic.
 *  - [write] with `withResponse = true` blocks until the GATT stack confirms
 *    the write; `false` issues the write without waiting for completion.
 *  - [disconnect] tears the GATT connection down; the handle is invalid after.
 *
 * Missing adapters, BT off and connect permission problems surface as an
 * empty result / `false` / `-1`.
 */
object BleBridge {
    private const val TAG = "BleBridge"
    /**
     * Covers both connection setup and service discovery.
     */
    private const val CONNECT_TIMEOUT_MS = 18_000L
    private const val WRITE_TIMEOUT_MS = 5_000L

    @Volatile
    private var appContext: Context? = null
    private val handleSeq = AtomicInteger(1)

    // Scan start/stop and (on API 26+) GATT callbacks run on this HandlerThread.
    private val bleHandlerThread = HandlerThread("SolveTor-BLE").apply { start() }
    private val bleHandler = Handler(bleHandlerThread.looper)

    private data class GattHandle(
        val gatt: BluetoothGatt,
        val writeChar: BluetoothGattCharacteristic,
    )

    private val handles = ConcurrentHashMap<Int, GattHandle>()
    private val pendingWrites = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

    /** Stores the application context; must be called before any other entry point. */
    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Throws IllegalStateException instead of returning an empty result or -1 when init() was
     * skipped.
     */
    private fun ctx(): Context =
        appContext ?: error("BleBridge.init() not called — app context unavailable")

    private fun adapter(): BluetoothAdapter? =
        ctx().getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Block for [timeoutMs] and return every advertising device seen, one
     * `"address|name|rssi"` string per device. Empty list when the adapter is
     * missing or off, or the scanner is unavailable.
     */
    @JvmStatic
    @JvmOverloads
    fun scan(timeoutMs: Long = 4_000L): List<String> {
        val adapter = adapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val scanner = try {
            adapter.bluetoothLeScanner
        } catch (_: SecurityException) {
            null
        } ?: return emptyList()

        // Written from the scan callback while read here, hence synchronized. Insertion order
        // keeps first-seen order; a repeat advertisement replaces the entry's name and RSSI but
        // not its position.
        val found = Collections.synchronizedMap(LinkedHashMap<String, String>())
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address ?: return
                // Prefer the advertisement's own local name over the adapter's
                // cached device name.
                val name = result.scanRecord?.deviceName ?: result.device.name ?: ""
                // A device with no name gives an entry such as "<address>||-67".
                found[address] = "$address|$name|${result.rssi}"
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "BLE scan failed with error $errorCode")
            }
        }

        try {
            // startScan runs on the HandlerThread, so a missing scan permission is caught there;
            // the scan then finds nothing.
            bleHandler.post {
                try {
                    scanner.startScan(callback)
                } catch (e: SecurityException) {
                    Log.w(TAG, "BLE scan permission denied: ${e.message}")
                }
            }
            try {
                Thread.sleep(timeoutMs)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and returns the devices seen so far instead of
                // waiting out the full timeout.
                Thread.currentThread().interrupt()
            }
        } finally {
            bleHandler.post {
                try {
                    scanner.stopScan(callback)
                } catch (_: SecurityException) {
                    // Permission revoked mid-scan; nothing left to clean up.
                }
            }
        }
        return found.values.toList()
    }

    /**
     * Connect to [address], discover services, and locate
     * [writeCharUuid] (the BLE protocol's write characteristic UUID string).
     *
     * Returns a positive connection handle, or `-1` on any failure (bad
     * address, unreachable peripheral, missing characteristic).
     */
    @JvmStatic
    fun connect(address: String, writeCharUuid: String): Int {
        val adapter = adapter() ?: return -1
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid BLE address '$address': ${e.message}")
            return -1
        }

        val readyDeferred = CompletableDeferred<Boolean>()
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when {
                    // A connected state with a non-success status matches neither branch;
                    // readiness then depends on a later disconnect or the timeout.
                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                        Log.d(TAG, "GATT connected to $address, discovering services")
                        gatt.discoverServices()
                    }
                    newState == BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.w(TAG, "GATT disconnected from $address (status=$status)")
                        readyDeferred.complete(false)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // complete() only takes effect once, so a disconnect arriving after discovery does
                // not change the result already delivered.
                readyDeferred.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            @Deprecated("for API levels below 33")
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // The callback is built before a handle exists, so it finds the handle by GATT
                // identity; a write completing while no handle is registered is ignored.
                val handle = handles.entries.firstOrNull { it.value.gatt === gatt }?.key ?: return
                pendingWrites.remove(handle)?.complete(status == BluetoothGatt.GATT_SUCCESS)
            }
        }

        val gatt = try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing bleHandler delivers GATT callbacks on the HandlerThread; the handler
                // overload is API 26+, so older versions use the stack's own callback thread.
                device.connectGatt(
                    ctx(), false, callback, BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, bleHandler,
                )
            } else {
                device.connectGatt(ctx(), false, callback, BluetoothDevice.TRANSPORT_LE)
            })!!
        } catch (e: SecurityException) {
            Log.e(TAG, "BLUETOOTH_CONNECT permission denied for $address", e)
            return -1
        } catch (e: Exception) {
            Log.e(TAG, "connectGatt failed for $address", e)
            return -1
        }

        val ready = try {
            // Blocks the calling thread. On API 26+ callbacks run on bleHandler, so calling this
            // from the SolveTor-BLE thread would block its own callbacks until the timeout.
            runBlocking { withTimeout(CONNECT_TIMEOUT_MS) { readyDeferred.await() } }
        } catch (_: TimeoutCancellationException) {
            Log.e(TAG, "BLE connect+discovery timed out for $address")
            runCatching { gatt.close() }
            return -1
        }
        if (!ready) {
            runCatching { gatt.close() }
            return -1
        }

        val charUuid = try {
            UUID.fromString(writeCharUuid)
        } catch (_: Exception) {
            Log.e(TAG, "Invalid characteristic UUID '$writeCharUuid'")
            // Disconnect before close so the link is dropped and the client released.
            gatt.disconnect()
            gatt.close()
            return -1
        }
        val writeChar = gatt.services.flatMap { it.characteristics }.firstOrNull { it.uuid == charUuid }
        if (writeChar == null) {
            Log.e(TAG, "Characteristic $writeCharUuid not found on $address")
            gatt.disconnect()
            gatt.close()
            return -1
        }

        // Starts at 1, so handles stay distinct from the -1 failure value.
        val handle = handleSeq.getAndIncrement()
        handles[handle] = GattHandle(gatt, writeChar)
        Log.i(TAG, "BLE connected: address=$address char=$writeCharUuid handle=$handle")
        return handle
    }

    /**
     * Write [data] to the characteristic connected as [handle].
     *
     * @param withResponse `true` waits (bounded by [WRITE_TIMEOUT_MS]) for the
     * GATT stack's write confirmation; `false` issues a fire-and-forget write.
     */
    @JvmStatic
    fun write(handle: Int, data: ByteArray, withResponse: Boolean): Boolean {
        val entry = handles[handle] ?: return false
        val gatt = entry.gatt
        val characteristic = entry.writeChar
        val writeType = if (withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        if (!withResponse) {
            return gattWrite(gatt, characteristic, data, writeType)
        }

        val deferred = CompletableDeferred<Boolean>()
        // Registered before the write is issued so a fast confirmation callback finds it. Keyed by
        // handle, so each handle has at most one confirmed write awaited at a time.
        pendingWrites[handle] = deferred
        if (!gattWrite(gatt, characteristic, data, writeType)) {
            pendingWrites.remove(handle)
            return false
        }
        return try {
            runBlocking { withTimeout(WRITE_TIMEOUT_MS) { deferred.await() } }
        } catch (_: TimeoutCancellationException) {
            pendingWrites.remove(handle)
            Log.w(TAG, "BLE write-with-response timed out on handle $handle")
            false
        }
    }

    /** Disconnect and release resources for [handle]. Safe on unknown handles. */
    @JvmStatic
    fun disconnect(handle: Int) {
        val entry = handles.remove(handle) ?: return
        // Completing with false releases a writer blocked in write() at once instead of after
        // WRITE_TIMEOUT_MS.
        pendingWrites.remove(handle)?.complete(false)
        runCatching {
            entry.gatt.disconnect()
            entry.gatt.close()
        }.onFailure { Log.w(TAG, "BLE disconnect error for handle $handle: ${it.message}") }
        Log.i(TAG, "BLE disconnected handle=$handle")
    }

    private fun gattWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int,
    ): Boolean {
        // On API 33+ success is a GATT_SUCCESS status code; older versions return a boolean from
        // the deprecated call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, writeType) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                // Before API 33 the write type and payload are set on the shared characteristic
                // object before the write call.
                characteristic.writeType = writeType
                characteristic.value = data
                gatt.writeCharacteristic(characteristic)
            }
        }
    }
}
