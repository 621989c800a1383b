/*
 * Exposes USB HID operations to page JavaScript, and each call passes its work to the manager and
 * returns the manager's string. Only sendReport does work locally: it decodes the Base64 payload
 * before handing the bytes to submitWrite.
 */
package com.welmevik.tuner

import android.util.Base64
import android.webkit.JavascriptInterface

/** HID bridge for the web page; the work runs in UsbConnectionManager. */
class HidBridge(
  private val manager: UsbConnectionManager,
) {
  @JavascriptInterface fun requestDevice(filtersJson: String): String =
    manager.requestDeviceBlocking(filtersJson)

  @JavascriptInterface fun open(deviceId: String): String =
    manager.openBlocking(deviceId)

  @JavascriptInterface fun sendReport(deviceId: String, reportId: Int, dataB64: String): String {
    // If decoding fails, the call logs an error and returns the manager's error JSON without
    // writing.
    val data = try {
      Base64.decode(dataB64, Base64.NO_WRAP)
    } catch (_: Exception) {
      UsbLog.error("sendReport：Base64 解码失败 id=$deviceId")
      return manager.errJson("写入失败（数据解码失败）").toString()
    }
    return manager.submitWrite(deviceId, reportId, data)
  }

  @JavascriptInterface fun close(deviceId: String): String =
    manager.closeBlocking(deviceId)

  /** 返回 Java 层当前连接状态（JSON）。 */
  @JavascriptInterface fun currentConnected(): String =
    manager.currentConnectedJson()

  fun shutdown() {
    manager.shutdown()
  }
}
