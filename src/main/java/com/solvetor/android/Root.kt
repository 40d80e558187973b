package com.solvetor.android

import android.util.Log
import java.util.concurrent.TimeUnit

/** Runs shell commands through `su` on a rooted device. */
object Root {
    private const val TAG = "Root"

    /**
     * Runs `su -c [cmd]` and waits at most [timeoutSec] seconds. Returns true when it exited
     * with 0; false on another exit code, when `su` cannot be started, or when the time runs
     * out, in which case the process is destroyed.
     */
    @JvmStatic
    fun runAsRoot(cmd: String, timeoutSec: Int): Boolean {
        val process = try {
            Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to spawn `su -c $cmd`: ${e.message}")
            return false
        }
        // A command still running when the time runs out makes this false.
        if (!process.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)) {
            Log.w(TAG, "`su -c $cmd` timed out after ${timeoutSec}s")
            // Kills the process so a hung command does not outlive the call; the test checks it is
            // gone.
            process.destroyForcibly()
            return false
        }
        // exitValue is read only after waitFor returned true; earlier it would throw
        // IllegalThreadStateException.
        return process.exitValue() == 0
    }
}
