/*
 * Polls the condition, running queued main-looper tasks and sleeping 10 ms between checks, and
 * throws IllegalStateException after 5 seconds.
 */
package com.galravex.campaign

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds: replies reach it from OkHttp's threads. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
