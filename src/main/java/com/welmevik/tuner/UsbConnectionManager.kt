/*
 * Finds, authorizes, opens, writes to and closes one USB HID device for the page's bridge,
 * answering each call with a JSON string that carries ok plus either device fields or an error. At
 * most one Conn is current in conn; opening replaces and releases the previous one. release marks
 * a Conn closed under its ioLock, so writes waiting in the UsbWriteQueue can tell it is stale. A
 * receiver registered at construction handles plugging: a detach releases the matching connection,
 * and after a save command an attach can reopen the re-enumerated device when its vendor and
 * product match. shutdown stops the queue and unregisters that receiver.
 */
package com.welmevik.tuner

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * USB 连接管理：选设备（含权限）、打开、经写队列写报告、关闭；HidBridge 的全部工作都在这里。
 */
class UsbConnectionManager(private val context: Context) {

  /** 一次打开的连接；关闭后不可再用，写队列据此丢弃过期请求。 */
  class Conn(
    val deviceId: String,
    val usbConn: UsbDeviceConnection,
    val iface: UsbInterface,
    val claimed: Boolean,
    val outEp: UsbEndpoint?,
  ) {
    /**
     * release holds ioLock while closing; the write queue's writer waits at the same lock for its
     * I/O, so a close waits for a transfer in progress, and a write after it sees closed set.
     */
    val ioLock = Any()
    /**
     * Volatile so that a close done on one thread is seen by the writer on another.
     */
    @Volatile var closed = false
    val unansweredWrites = AtomicInteger()
    fun usable(): Boolean = !closed
    fun tag(): String = "[$deviceId]"
  }

  private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
  private val writeQueue = UsbWriteQueue()
  @Volatile private var conn: Conn? = null

  /** 设备插拔：拔出时关闭其连接；固化（0x53）后的恢复窗口内，同一设备重新枚举即自动重连。 */
  private val usbEvents = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      @Suppress("DEPRECATION")
      val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
      if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) onDetached(device) else onAttached(device)
    }
  }

  init {
    register(usbEvents, UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED)
  }

  fun errJson(msg: String): JSONObject = JSONObject().put("ok", false).put("error", msg)

  fun epTypeName(type: Int): String = when (type) {
    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "control"
    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isoc"
    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
    UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
    else -> "unknown($type)"
  }

  fun requestDeviceBlocking(filtersJson: String): String {
    val filters = try {
      // 页面可能传入 JS 对象字面量：先给键补引号、单引号串改双引号
      val json = filtersJson
        .replace(Regex("([{,])(\\s*)([A-Za-z_]\\w*)\\s*:"), QuoteKeyColon)
        .replace(Regex("'([^']*)'"), QuoteGroupOne)
      // An array is the filter list; an object is either a wrapper holding a filters array or a
      // single filter. Any other value, or any exception while parsing, answers the parse error.
      when (val v = JSONTokener(json).nextValue()) {
        is JSONArray -> v
        is JSONObject -> v.optJSONArray("filters") ?: JSONArray().put(v)
        else -> throw IllegalArgumentException(json)
      }
    } catch (_: Exception) {
      UsbLog.error("requestDevice：过滤条件无法解析 $filtersJson")
      return errJson("过滤条件无法解析").toString()
    }
    // Takes the first device in the manager's list that has a HID interface and matches any
    // filter; an empty list such as [] matches every HID device.
    val device = usbManager.deviceList.values.firstOrNull { d ->
      hidInterface(d) != null && (filters.length() == 0 ||
        (0 until filters.length()).any { matches(d, filters.getJSONObject(it)) })
    } ?: return errJson("未找到匹配的 HID 设备").toString()
    // Example: vendor 0x1209, product 0x5153 and node /dev/bus/usb/001/002 give 1209:5153:001002.
    val id = fingerprint(device)
    // Permission is requested only when it is not already held. askPermission blocks up to 60
    // seconds for a broadcast delivered on the main thread, so waiting there would hold that
    // broadcast back until the timeout.
    if (!usbManager.hasPermission(device) && !askPermission(device)) {
      UsbLog.permission("权限被拒绝 deviceId=$id")
      return errJson("USB 权限被拒绝").toString()
    }
    UsbLog.state("STATE_A_UNCLAIMED deviceId=$id（已选择，未 claim）")
    return deviceJson(device).toString()
  }

  fun openBlocking(deviceId: String): String {
    val device = findDevice(deviceId) ?: return errJson("设备不存在").toString()
    // Fails when the device has no HID interface or openDevice returns null.
    return open(device)?.let { deviceJson(device).toString() } ?: errJson("打开设备失败").toString()
  }

  fun submitWrite(deviceId: String, reportId: Int, data: ByteArray): String {
    // Only the current, not yet closed connection for this exact deviceId accepts writes; after a
    // re-enumeration the old id no longer matches.
    val c = conn?.takeIf { it.deviceId == deviceId && it.usable() }
      ?: return errJson("设备未打开").toString()
    UsbLog.write("${c.tag()} submitWrite report=$reportId data=${data.indices.joinToString(" ", transform = WriteBufferHex(data))}")
    // A payload whose fifth byte equals CMD_SAVE_REG marks the save as sent before it is queued,
    // so recovery is already pending when the device detaches and re-enumerates.
    if (UsbSaveRegRecovery.ENABLED && data.size > 4 && data[4] == UsbSaveRegRecovery.CMD_SAVE_REG) {
      UsbSaveRegRecovery.markSaveSent(deviceId)
      UsbSaveRegRecovery.log("SAVE_REG_START deviceId=$deviceId")
    }
    val n = writeQueue.submit(UsbWriteQueue.Request(c, reportId, data, 1000), 3000L)
    // A negative count from submit means the write failed; a stale connection gives -1 in the
    // tests.
    if (n < 0) return errJson("写入失败").toString()
    return JSONObject().put("ok", true).put("bytesWritten", n).toString()
  }

  fun closeBlocking(deviceId: String): String {
    // Closing does not require the connection to still be usable.
    val c = conn?.takeIf { it.deviceId == deviceId } ?: return errJson("设备未打开").toString()
    release(c)
    // Records a user release, so a later re-enumeration is not reopened automatically; open clears
    // the mark again.
    UsbLifecyclePolicy.markReleased()
    UsbLifecyclePolicy.log("RELEASE_SUCCESS deviceId=$deviceId（用户主动释放）")
    return JSONObject().put("ok", true).toString()
  }

  fun currentConnectedJson(): String {
    // Reports connected only while a Conn exists and its device is still in the manager's list.
    val device = conn?.let { findDevice(it.deviceId) } ?: return JSONObject().put("ok", true).put("connected", false).toString()
    return deviceJson(device).put("connected", true).toString()
  }

  fun shutdown() {
    // The queue stops before the connection is released, and the receiver is unregistered last.
    writeQueue.shutdown()
    conn?.let(::release)
    context.unregisterReceiver(usbEvents)
  }

  private fun onDetached(device: UsbDevice) {
    // Detaches of any device other than the current connection's are ignored.
    val c = conn?.takeIf { it.deviceId == fingerprint(device) } ?: return
    UsbLog.state("设备拔出 DETACHED deviceId=${c.deviceId}")
    if (c.claimed) UsbLifecyclePolicy.log("DETACHED_WHILE_CLAIMED deviceId=${c.deviceId}")
    release(c)
    UsbSaveRegRecovery.extendOnDetached()
  }

  private fun onAttached(device: UsbDevice) {
    val id = fingerprint(device)
    UsbLog.reconnect("触发源=ATTACHED deviceId=$id")
    // 恢复后的短保护窗内，已连上的同一设备再来 ATTACHED 不再处理
    if (!UsbSaveRegRecovery.isPending() || conn?.deviceId == id ||
      id.substringBeforeLast(':') != UsbSaveRegRecovery.oldId().substringBeforeLast(':')) return
    UsbSaveRegRecovery.log("REENUM_DEVICE_FOUND old=${UsbSaveRegRecovery.oldId()} deviceId=$id")
    if (UsbLifecyclePolicy.shouldSkipAutoReconnect()) {
      UsbLog.reconnect("用户已主动释放，跳过自动重连 deviceId=$id")
      return
    }
    // Attach broadcasts arrive on the main thread, and askPermission waits for a permission
    // broadcast that also arrives there, so reopening runs on its own thread. Success holds the
    // recovery state; failure clears it.
    Thread({
      if ((usbManager.hasPermission(device) || askPermission(device)) && open(device) != null) {
        UsbSaveRegRecovery.log("REENUM_RECOVERY_SUCCESS deviceId=$id")
        UsbSaveRegRecovery.holdAfterRecovery()
      } else {
        UsbSaveRegRecovery.log("REENUM_RECOVERY_FAIL deviceId=$id")
        UsbSaveRegRecovery.clearPending()
      }
    }, "USB-REENUM").start()
  }

  private fun open(device: UsbDevice): Conn? {
    val id = fingerprint(device)
    val itf = hidInterface(device) ?: return null
    val usbConn = usbManager.openDevice(device) ?: return null
    UsbLog.open("deviceId=$id 接口#${itf.id} 端点：${(0 until itf.endpointCount).joinToString(", ", transform = EndpointDescriber(itf, this))}")
    // UsbLifecyclePolicy decides whether to claim. Without a claim, no OUT endpoint is picked,
    // outEp stays null, and no read loop is started.
    val claimed = if (UsbLifecyclePolicy.claimOnConnect()) {
      usbConn.claimInterface(itf, true).also { UsbLifecyclePolicy.log("CLAIM_SUCCESS ok=$it deviceId=$id") }
    } else {
      UsbLifecyclePolicy.log("CLAIM_SKIP deviceId=$id（连接时不 claim）")
      UsbLog.read("READ_LOOP_SKIP deviceId=$id（未 claim，不启动读循环）")
      false
    }
    // The first OUT endpoint of the HID interface is taken; with IN 0x81 and OUT 0x01 that is
    // 0x01.
    val outEp = if (claimed) {
      (0 until itf.endpointCount).map(itf::getEndpoint).firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
    } else null
    // The new device is opened before the previous Conn is released, and conn is assigned last.
    conn?.let(::release)
    UsbLifecyclePolicy.clearReleased()
    return Conn(id, usbConn, itf, claimed, outEp).also { conn = it }
  }

  private fun release(c: Conn) {
    synchronized(c.ioLock) {
      c.closed = true
      if (c.claimed) {
        UsbLifecyclePolicy.log("RELEASE_INTERFACE ok=${c.usbConn.releaseInterface(c.iface)} deviceId=${c.deviceId}")
      } else {
        UsbLifecyclePolicy.log("RELEASE_SKIP deviceId=${c.deviceId}（未 claim）")
      }
      c.usbConn.close()
    }
    // Clears conn only if it still refers to c, so releasing an older Conn never drops a newer
    // one.
    if (conn === c) conn = null
  }

  private fun askPermission(device: UsbDevice): Boolean {
    // The receiver gets granted and the latch. It is registered before the request so the answer
    // cannot arrive unheard, and finally unregisters it even on timeout. A timeout counts as a
    // denial.
    val granted = Ref.BooleanRef()
    val latch = CountDownLatch(1)
    val receiver = UsbPermissionReceiver(granted, latch)
    register(receiver, ACTION_USB_PERMISSION)
    try {
      // setPackage restricts the permission broadcast to this app.
      val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
      UsbLog.permission("请求 USB 权限 deviceId=${fingerprint(device)}")
      usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
      return latch.await(60, TimeUnit.SECONDS) && granted.element
    } finally {
      context.unregisterReceiver(receiver)
    }
  }

  private fun register(receiver: BroadcastReceiver, vararg actions: String) {
    val filter = IntentFilter().apply { actions.forEach(::addAction) }
    // From API 33 the receiver is registered with the not-exported flag.
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }

  private fun hidInterface(d: UsbDevice): UsbInterface? =
    (0 until d.interfaceCount).map(d::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }

  /**
   * A filter without vendorId or productId accepts any value of that field, so {} matches every
   * HID device.
   */
  private fun matches(d: UsbDevice, f: JSONObject): Boolean =
    (!f.has("vendorId") || f.getInt("vendorId") == d.vendorId) &&
      (!f.has("productId") || f.getInt("productId") == d.productId)

  /** vvvv:pppp:token，token 取自设备节点名，重新枚举后随之改变。 */
  private fun fingerprint(d: UsbDevice): String =
    "%04x:%04x:%s".format(d.vendorId, d.productId, d.deviceName.filter(Char::isDigit))

  /**
   * Looks up by fingerprint, so after a re-enumeration the old id finds nothing.
   */
  private fun findDevice(deviceId: String): UsbDevice? =
    usbManager.deviceList.values.firstOrNull { fingerprint(it) == deviceId }

  /**
   * A null productName becomes an empty string.
   */
  private fun deviceJson(d: UsbDevice): JSONObject = JSONObject()
    .put("ok", true)
    .put("deviceId", fingerprint(d))
    .put("productName", d.productName ?: "")
    .put("vendorId", d.vendorId)
    .put("productId", d.productId)

  private companion object {
    const val ACTION_USB_PERMISSION = "com.welmevik.tuner.USB_PERMISSION"
  }
}
