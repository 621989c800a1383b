/*
 * Tests UsbWriteQueue directly against an unclaimed Conn on the Dsp shadow, holding the
 * connection's ioLock so several requests are queued before any is written.
 */
package com.welmevik.tuner

import android.content.Context
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Dsp::class])
class UsbWriteQueueTest {
  private val queue = UsbWriteQueue()
  private lateinit var conn: UsbConnectionManager.Conn

  @Before fun open() {
    Dsp.reports.clear()
    val device = Dsp.plugIn()
    val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    conn = UsbConnectionManager.Conn("1209:5153:1", usb.openDevice(device), device.getInterface(0), false, null)
  }

  /** Submits each payload on its own thread while the writer is held at the I/O lock, then lets it go. */
  private fun whileHeld(vararg payloads: ByteArray, then: () -> Unit): List<Int> {
    val results = IntArray(payloads.size)
    // Each submitter starts inside the lock and is awaited until it reaches TIMED_WAITING, its
    // wait of up to 500 ms. So every request is queued before then runs and the lock is released.
    val threads = synchronized(conn.ioLock) {
      payloads.mapIndexed { i, p ->
        Thread { results[i] = queue.submit(UsbWriteQueue.Request(conn, 1, p, 100), 500L) }.apply {
          start()
          while (state != Thread.State.TIMED_WAITING) Thread.sleep(1)
        }
      }.also { then() }
    }
    threads.forEach(Thread::join)
    return results.toList()
  }

  @Test fun sameKeyTenByteCommandsMergeToTheLatest() {
    val first = byteArrayOf(1, 2, 3, 4, 0x20, 0, 0, 0, 0, 0)
    val older = byteArrayOf(1, 2, 3, 4, 0x21, 0, 0, 0, 0, 1)
    val newer = byteArrayOf(1, 2, 3, 4, 0x21, 0, 0, 0, 0, 2)
    // All three answer 11, yet older never reaches the DSP: it shares newer's key, and only the
    // latest of the two is written.
    assertEquals(listOf(11, 11, 11), whileHeld(first, older, newer) {})
    assertEquals(listOf(first, newer).map { it.toList() }, Dsp.reports.map { it.second.toList() })
  }

  @Test fun writesToAClosedConnectionAreDroppedAsStale() {
    // Closing while the lock is held makes both requests stale: each answers -1 and logs
    // HRW_USB_STALE, and nothing is sent.
    assertEquals(listOf(-1, -1), whileHeld(byteArrayOf(1), byteArrayOf(2)) { conn.closed = true })
    assertTrue(Dsp.reports.isEmpty())
    assertEquals(2, UsbLog.dump().count { it.contains("HRW_USB_STALE") })
  }
}
