/*
 * Formats endpoint i of the interface as its hex address, the manager's type name and its maximum
 * packet size; address 0x81 with 64-byte packets gives 0x81/<type>/64B.
 */
package com.welmevik.tuner

import android.hardware.usb.UsbInterface

internal class EndpointDescriber(
  private val itf: UsbInterface,
  private val manager: UsbConnectionManager
) : (Int) -> CharSequence {
  override fun invoke(i: Int): CharSequence {
    val ep = itf.getEndpoint(i)
    return "0x%02X/%s/%dB".format(
      ep.address,
      manager.epTypeName(ep.type),
      ep.maxPacketSize
    )
  }
}
