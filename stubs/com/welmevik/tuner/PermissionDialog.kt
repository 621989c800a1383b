package com.welmevik.tuner

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/**
 * Stand-in for the system's USB permission dialog: answers the app's PendingIntent with
 * allow or deny, as [allow] says, and grants the permission when it allows.
 */
@Implements(UsbManager::class)
class PermissionDialog : ShadowUsbManager() {

  @Implementation
  protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
    if (allow) grantPermission(device)
    // Answers at once; Android answers after the user chooses.
    pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
      .putExtra(UsbManager.EXTRA_DEVICE, device)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
  }

  companion object {
    @Volatile var allow = true
  }
}
