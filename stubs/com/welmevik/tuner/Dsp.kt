package com.welmevik.tuner

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the DSP, a USB HID device: one HID interface with interrupt IN 0x81 and OUT 0x01.
 * As the shadow of its connection it records each output report that reaches it.
 */
@Implements(UsbDeviceConnection::class)
class Dsp : ShadowUsbDeviceConnection() {

  /** HID SET_REPORT: wValue's low byte is the report id, a non-zero id leads the frame. */
  @Implementation
  override fun controlTransfer(
    requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
  ): Int {
    val reportId = value and 0xFF
    if (requestType == 0x21 && request == 0x09 && buffer != null) {
      reports += reportId to buffer.copyOfRange(if (reportId > 0) 1 else 0, length)
    }
    // Always reports every byte moved and ignores the timeout. The real controlTransfer can return
    // a negative value on failure.
    return length
  }

  companion object {
    const val VENDOR_ID = 0x1209
    const val PRODUCT_ID = 0x5153
    val reports = mutableListOf<Pair<Int, ByteArray>>()
    private var address = 1
    private var device: UsbDevice? = null

    private val usbManager get() =
      RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /** Plugs the DSP in under the next device address, as a (re-)enumeration gives it. */
    fun plugIn(): UsbDevice {
      val itf = UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0)
      itf.setEndpoints(arrayOf(
        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
        UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
      ))
      val config = UsbConfiguration(1, "DSP", 0x80, 50)
      config.setInterfaces(arrayOf(itf))
      val constructor = UsbDevice::class.java.declaredConstructors.single { it.parameterCount == 16 }
      constructor.isAccessible = true
      val device = constructor.newInstance(
        "/dev/bus/usb/001/%03d".format(++address), VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Welmevik", "DSP", "1.0",
        arrayOf(config), ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java), false, false, false, false, false,
      ) as UsbDevice
      shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
      broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
      this.device = device
      return device
    }

    fun unplug() {
      shadowOf(usbManager).removeUsbDevice(device!!)
      broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device!!)
    }

    private fun broadcast(action: String, device: UsbDevice) =
      RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
  }
}
