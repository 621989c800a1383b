/*
 * Tags every call with its kind and calling thread and writes it to Logcat. It also adds a
 * timestamped copy to a shared queue that keeps the latest 3000 lines. dump copies the queue and
 * clear empties it.
 */
package com.welmevik.tuner

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Unified dual-channel log writer.
 * All calls go to Logcat (tag "HRW_USB") and a capped in-memory buffer.
 */
object UsbLog {
  private const val TAG = "HRW_USB"
  private const val MAX_BUFFER = 3000

  private val buffer = ConcurrentLinkedQueue<String>()
  /**
   * SimpleDateFormat is not thread-safe, so stamp locks on it for each format call.
   */
  private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

  private fun stamp(): String = synchronized(tsFmt) { tsFmt.format(Date()) }

  /**
   * 识别当前调用所在线程并返回简短标识。
   * 取值：`MAIN` / `JS-BRIDGE` / `UNKNOWN` / 原线程名。
   */
  private fun threadName(): String {
    val n = Thread.currentThread().name
    return when {
      n == "main" || n.startsWith("main,") -> "MAIN"
      n.contains("JavaBridge", ignoreCase = true) -> "JS-BRIDGE"
      n.isBlank() -> "UNKNOWN"
      else -> n
    }
  }

  private fun emit(kind: String, msg: String) {
    val tn = threadName()
    Log.d(TAG, "[$kind][thread=$tn] $msg")
    buffer.add("${stamp()} [$kind][$tn] $msg")
    // Runs after the add and is separate from it, so with several writers the size can briefly go
    // above 3000. Each call then drops the oldest lines until at most 3000 remain.
    while (buffer.size > MAX_BUFFER) buffer.poll()
  }

  /**
   * Returns a snapshot copy, so later logging does not change the returned list.
   */
  fun dump(): List<String> = buffer.toList()
  fun clear() = buffer.clear()

  fun open(msg: String) = emit("HRW_USB_OPEN", msg)
  fun close(msg: String) = emit("HRW_USB_CLOSE", msg)
  fun state(msg: String) = emit("HRW_USB_STATE", msg)
  fun permission(msg: String) = emit("HRW_USB_PERMISSION", msg)
  fun stale(msg: String) = emit("HRW_USB_STALE", msg)
  fun connect(msg: String) = emit("HRW_USB_CONNECT", msg)
  fun write(msg: String) = emit("HRW_USB_WRITE", msg)
  fun read(msg: String) = emit("HRW_USB_READ", msg)
  fun error(msg: String) = emit("HRW_USB_ERROR", msg)
  fun reconnect(msg: String) = emit("HRW_USB_RECONNECT", msg)
  fun page(msg: String) = emit("HRW_USB_PAGE", msg)
}
