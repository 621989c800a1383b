/*
 * Receives calls from page JavaScript, parses or trims their arguments, and posts the results to
 * Kotlin callbacks on the main looper. Page logs skip the callbacks and go into one companion
 * field, shared by every instance, which each call overwrites.
 */
package com.welmevik.tuner

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/** JS bridge: the web UI reports connection state, page logs and exports; callbacks run on the main thread. */
class AppUiBridge(
  activity: Activity,
  private val onUpdate: (connected: Boolean, device: String, brand: String, brandsJson: String) -> Unit,
  private val onExport: ((fileName: String, content: String) -> Unit)? = null,
) {
  private val mainHandler = Handler(Looper.getMainLooper())

  @JavascriptInterface
  fun updateState(json: String) {
    try {
      val o = JSONObject(json)
      val connected = o.optBoolean("connected", false)
      val device = o.optString("device", "")
      val brand = o.optString("brand", "")
      val brandsJson = o.optString("brands", "[]")
      // Posting moves the callback onto the main thread; malformed JSON throws before this line
      // and is dropped silently.
      mainHandler.post { onUpdate(connected, device, brand, brandsJson) }
    } catch (_: Exception) {
      // ignore
    }
  }

  @JavascriptInterface
  fun pageLog(text: String) {
    try {
      // Keeps only the last 20000 characters, so a 25000-character log loses its first 5000.
      lastPageLog = if (text.length > 20000) text.substring(text.length - 20000) else text
    } catch (_: Exception) {
      // ignore
    }
  }

  @JavascriptInterface
  fun saveExport(fileName: String, text: String) {
    try {
      val safeName = fileName.ifBlank { "hrw_export.txt" }
      // Longer exports are cut to their first two million characters; with onExport null, the
      // posted task does nothing.
      val safeText = if (text.length > 2_000_000) text.substring(0, 2_000_000) else text
      mainHandler.post { onExport?.invoke(safeName, safeText) }
    } catch (_: Exception) {
      // ignore
    }
  }

  companion object {
    @Volatile private var lastPageLog: String = ""
    fun pageLogs(): String = lastPageLog
    fun clearPageLogs() { lastPageLog = "" }
  }
}
