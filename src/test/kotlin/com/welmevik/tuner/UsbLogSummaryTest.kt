/*
 * Checks UsbLogSummary.build: it gives nothing for no lines and blank page text, reports a change
 * when the USB and page logs show different deviceIds, and adds a detach note only for detaches
 * while claimed.
 */
package com.welmevik.tuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbLogSummaryTest {
  @Test fun noLinesGiveNoSummary() {
    assertEquals("", UsbLogSummary.build(emptyList(), " \n "))
  }

  @Test fun changedDeviceIdIsReported() {
    val summary = UsbLogSummary.build(listOf("x deviceId=1209:5153:001002"), "y deviceId=1209:5153:001003")
    assertTrue(summary.contains("oldDeviceId=1209:5153:001002 · newDeviceId=1209:5153:001003 · ID变化=是"))
  }

  @Test fun detachNoteOnlyWhenDetachedWhileClaimed() {
    assertFalse(UsbLogSummary.build(listOf("设备拔出 DETACHED")).contains("[说明]"))
    assertTrue(UsbLogSummary.build(listOf("DETACHED_WHILE_CLAIMED")).contains("[说明] 有 1 次"))
  }
}
