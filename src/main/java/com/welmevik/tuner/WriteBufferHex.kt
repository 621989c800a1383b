/*
 * Formats write-data byte i as two uppercase hex digits, so 10 gives 0A.
 */
package com.welmevik.tuner

internal class WriteBufferHex(private val data: ByteArray) : (Int) -> CharSequence {
  override fun invoke(i: Int): CharSequence = "%02X".format(data[i])
}
