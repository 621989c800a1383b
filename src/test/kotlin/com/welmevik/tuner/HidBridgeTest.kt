/*
 * Drives HidBridge the way the page does, through Page.call on a background thread. The Dsp shadow
 * records each SET_REPORT, and PermissionDialog answers permission requests. Each test starts from
 * cleared static state, a fresh activity and a newly plugged DSP. It then checks answers, the USB
 * log, UsbLifecyclePolicy and the reports the DSP received. The last tests cover recovery after a
 * save command: replugging gives the DSP a new device name, so the reopened connection has a new
 * id.
 */
package com.welmevik.tuner

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Dsp::class, PermissionDialog::class])
class HidBridgeTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var id: String

  /**
   * UsbLog, Dsp.reports, PermissionDialog.allow and the pending recovery are static and outlive a
   * test, so they are reset first. The DSP is plugged in after setup, so its attach reaches the
   * registered receiver, which ignores it while no recovery is pending.
   */
  @Before fun start() {
    UsbLog.clear()
    Dsp.reports.clear()
    PermissionDialog.allow = true
    UsbSaveRegRecovery.clearPending()
    app = Robolectric.buildActivity(MainActivity::class.java).setup()
    Dsp.plugIn()
  }

  private fun hid(method: String, args: String = "") = JSONObject(Page.call(app.get(), "HidBridge", method, args))
  private fun log() = UsbLog.dump().joinToString("\n")
  /**
   * The attach plugs the DSP in under the next address, so its deviceId changes; Page waits for
   * any reconnect thread to finish.
   */
  private fun replug() = listOf("usb detach", "usb attach").forEach { Page.perform(app.get(), it) }
  private fun chooseOpenAndSave() {
    chooseAndOpen()
    // This payload is the one the manager must recognise as the save command, as the assertion
    // below checks.
    hid("sendReport", "$id 1 AQIDBFMAAAAAAA==")
    assertTrue(log().contains("SAVE_REG_START deviceId=$id"))
  }
  private fun chooseAndOpen() {
    // "[]" is an empty filter list, which matches the DSP as the only HID device.
    id = hid("requestDevice", "[]").getString("deviceId")
    assertTrue(hid("open", id).getBoolean("ok"))
  }

  @Test fun startLoadsPageWithBridgeAndJavaScript() {
    val web = app.get().requireViewById<WebView>(R.id.content)
    assertTrue(web.settings.javaScriptEnabled)
    assertTrue(shadowOf(web).getJavascriptInterface("HidBridge") is HidBridge)
    assertEquals(app.get().getString(R.string.page_url), shadowOf(web).lastLoadedUrl)
  }

  @Test fun requestDeviceAsksPermissionAndAnswersDevice() {
    val device = hid("requestDevice", "[{\"vendorId\":${Dsp.VENDOR_ID},\"productId\":${Dsp.PRODUCT_ID}}]")
    // Only the vendor:product prefix is checked, since the trailing token depends on the device
    // address.
    assertEquals("1209:5153", device.getString("deviceId").substring(0, 9))
    assertEquals("DSP", device.getString("productName"))
    val usb = app.get().getSystemService(Context.USB_SERVICE) as UsbManager
    assertTrue(usb.hasPermission(usb.deviceList.values.single()))
    assertTrue(log().contains("STATE_A_UNCLAIMED deviceId=${device.getString("deviceId")}"))
  }

  @Test fun filtersMatchVendorAndProductAndLooseText() {
    assertTrue(hid("requestDevice", "{filters: [{vendorId: 0x1209, productId: 0x5153}]}").getBoolean("ok"))
    // The single quotes are rewritten and the hex vendorId matches, but productId 1 does not, so
    // no device is found.
    assertEquals("未找到匹配的 HID 设备", hid("requestDevice", "[{'vendorId': 0x1209, 'productId': 1}]").getString("error"))
    assertEquals("过滤条件无法解析", hid("requestDevice", "[{vendorId:").getString("error"))
  }

  @Test fun permissionDeniedAnswersError() {
    PermissionDialog.allow = false
    assertEquals("USB 权限被拒绝", hid("requestDevice", "[]").getString("error"))
  }

  @Test fun openLogsEndpointsAndSkipsClaim() {
    chooseAndOpen()
    // Each endpoint appears as address, transfer type and packet size.
    assertTrue(log().contains("端点：0x81/interrupt/64B, 0x01/interrupt/64B"))
    assertTrue(log().contains("CLAIM_SKIP deviceId=$id"))
    // Opening clears any earlier release mark.
    assertFalse(UsbLifecyclePolicy.shouldSkipAutoReconnect())
  }

  @Test fun sendReportReachesDsp() {
    chooseAndOpen()
    // 11 is one more than the ten data bytes: the Dsp shadow's frame starts with the non-zero
    // report id, which it strips before recording.
    assertEquals(11, hid("sendReport", "$id 5 AQIDBBAAAAAAAQ==").getInt("bytesWritten"))
    assertEquals(5, Dsp.reports.single().first)
    assertEquals("[1, 2, 3, 4, 16, 0, 0, 0, 0, 1]", Dsp.reports.single().second.contentToString())
  }

  @Test fun undecodableBase64WritesNothing() {
    chooseAndOpen()
    assertFalse(hid("sendReport", "$id 1 A").getBoolean("ok"))
    // An id other than the open connection's is refused before anything is queued.
    assertFalse(hid("sendReport", "0000:0000:1 1 AQID").getBoolean("ok"))
    assertTrue(Dsp.reports.isEmpty())
  }

  @Test fun closeReleasesAndRefusesLaterWrites() {
    chooseAndOpen()
    assertTrue(hid("close", id).getBoolean("ok"))
    // The DSP was opened without a claim, so release logs RELEASE_SKIP, and then closeBlocking
    // logs RELEASE_SUCCESS.
    assertTrue(log().contains("RELEASE_SKIP deviceId=$id"))
    assertTrue(log().contains("RELEASE_SUCCESS deviceId=$id"))
    assertTrue(UsbLifecyclePolicy.shouldSkipAutoReconnect())
    assertFalse(hid("sendReport", "$id 1 AQID").getBoolean("ok"))
    assertTrue(Dsp.reports.isEmpty())
  }

  @Test fun currentConnectedFollowsOpenAndClose() {
    assertFalse(hid("currentConnected").getBoolean("connected"))
    chooseAndOpen()
    assertEquals(id, hid("currentConnected").getString("deviceId"))
    hid("close", id)
    assertFalse(hid("currentConnected").getBoolean("connected"))
  }

  @Test fun destroyShutsManagerDown() {
    chooseAndOpen()
    // Destroying the activity runs onDestroy, which shuts the manager down and releases the
    // connection.
    app.pause().stop().destroy()
    assertTrue(log().contains("RELEASE_SKIP deviceId=$id"))
    assertFalse(hid("sendReport", "$id 1 AQID").getBoolean("ok"))
  }

  @Test fun saveToFlashReenumerationIsRecovered() {
    chooseOpenAndSave()
    replug()
    val now = hid("currentConnected").getString("deviceId")
    assertNotEquals(id, now)
    assertTrue(log().contains("REENUM_RECOVERY_SUCCESS deviceId=$now"))
    assertEquals(11, hid("sendReport", "$now 1 AQIDBBAAAAAAAQ==").getInt("bytesWritten"))
    // Two reports: the save command and the write through the recovered connection.
    assertEquals(2, Dsp.reports.size)
  }

  @Test fun deviceClosedByTheUserIsNotReopened() {
    chooseOpenAndSave()
    hid("close", id)
    replug()
    // The user's close set the release mark, so the attach during recovery is not reopened.
    assertTrue(log().contains("跳过自动重连"))
    assertFalse(hid("currentConnected").getBoolean("connected"))
  }

  @Test fun attachedAfterTheWindowIsNotReopened() {
    chooseOpenAndSave()
    Page.perform(app.get(), "usb detach")
    // Advances the main looper's clock by 21 seconds between detach and attach. The attach must
    // then find no pending recovery, so onAttached returns before logging REENUM_DEVICE_FOUND.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
    Page.perform(app.get(), "usb attach")
    assertFalse(log().contains("REENUM_DEVICE_FOUND"))
    assertFalse(hid("currentConnected").getBoolean("connected"))
  }
}
