/*
 * Holds one process-wide flag that markReleased sets when the user releases the connection and
 * clearReleased resets, and shouldSkipAutoReconnect reports it.
 */
package com.welmevik.tuner

import android.util.Log

/**
 * USB 生命周期策略：记录用户是否主动释放连接，以决定是否跳过自动重连。
 */
object UsbLifecyclePolicy {
  /** 策略总开关。 */
  const val ENABLED = true

  /** 连接时是否 claim 接口（当前关闭）。 */
  const val CLAIM_ON_CONNECT = false

  @Volatile
  private var releasedByUser: Boolean = false

  /**
   * Only the synchronized log method changes this, so sequence numbers start at 1 and rise by one
   * per line.
   */
  private var seq = 0

  /** 标记为用户主动释放，之后跳过自动重连。 */
  fun markReleased() {
    releasedByUser = true
  }

  /** 清除用户主动释放标记。 */
  fun clearReleased() {
    releasedByUser = false
  }

  fun shouldSkipAutoReconnect(): Boolean = releasedByUser

  @Synchronized
  fun log(msg: String) {
    val line = "USB_LIFECYCLE #${++seq} $msg"
    UsbLog.open(line)
    Log.i("HRW_LIFECYCLE", line)
  }

  fun claimOnConnect(): Boolean = CLAIM_ON_CONNECT
}
