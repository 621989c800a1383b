/*
 * Handles the USB permission broadcast. For the matching action, it stores the grant flag in the
 * shared ref, false if the extra is absent. It then counts down the latch so a waiting thread can
 * read the result.
 */
package com.welmevik.tuner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class UsbPermissionReceiver(
  private val granted: Ref.BooleanRef,
  private val latch: CountDownLatch
) : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    if (intent.action == "com.welmevik.tuner.USB_PERMISSION") {
      granted.element = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      latch.countDown()
    }
  }
}
