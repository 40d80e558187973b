// The app's Python side, played here: calls each job's entry points and prints what they return.
// Run it with `mvn -q test -Dtest=Example`; Robolectric is the Android host, stubs/devices the devices.
package com.solvetor.android.example

import com.solvetor.android.BleBridge
import com.solvetor.android.devices.BlePeripheral
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        ble()
    }

    private fun ble() {
        println("== BLE")
        val writeChar = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val cube = BlePeripheral(context, "C0:FF:EE:00:00:01", writeChar)
        val unnamed = BlePeripheral(context, "C0:FF:EE:00:00:02", writeChar)
        BleBridge.init(context)
        // scan() blocks, so it runs on a worker thread while the peripherals advertise.
        val scan = Executors.newSingleThreadExecutor().submit<List<String>> { BleBridge.scan(500) }
        cube.awaitScan()
        cube.advertise("Cube", -58)
        unnamed.advertise(null, -71)
        scan.get().forEach { println("scan: $it") }
        val handle = BleBridge.connect(cube.address, writeChar.toString())
        println("connect: $handle")
        println("write with response: ${BleBridge.write(handle, byteArrayOf(1, 2, 3), true)}, received ${cube.received()?.toList()}")
        println("write without response: ${BleBridge.write(handle, byteArrayOf(4, 5), false)}, received ${cube.received()?.toList()}")
        BleBridge.disconnect(handle)
        println("disconnect: done")
        println("connect with a characteristic the peripheral lacks: ${BleBridge.connect(cube.address, UUID.randomUUID().toString())}")
    }
}
