/*
 * Holds a process-wide, time-limited mark that a save command was sent to a device, together with
 * that device's id. markSaveSent opens the window and extendOnDetached pushes it out on detach.
 * clearPending closes the window and holdAfterRecovery replaces it with a short one. isPending
 * compares the elapsed-realtime clock with the deadline. log numbers each message and sends it to
 * both UsbLog and Logcat.
 */
package com.welmevik.tuner

import android.os.SystemClock
import android.util.Log

/**
 * 固化到设备 → 设备重新枚举 → 本地恢复 的状态。
 *
 *   cmd=0x53 发出后在本机登记一个有 TTL 的“等待重枚举恢复”意图，
 *   窗口内的 ATTACHED 据此尝试恢复。
 */
object UsbSaveRegRecovery {

    /** 总开关。 */
    const val ENABLED = true

    const val CMD_SAVE_REG: Byte = 0x53

    /** 自动恢复意图 TTL，给真实重枚举留足窗口。 */
    private const val TTL_MS = 20_000L

    /**
     * The deadline is on the elapsedRealtime clock; 0 means no window is open.
     */
    @Volatile private var activeUntil = 0L
    @Volatile private var oldDeviceId = ""

    private var seq = 0

    /** 登记意图：记录旧设备身份，窗口到期前任意 ATTACHED 都尝试恢复。 */
    fun markSaveSent(deviceId: String) {
        oldDeviceId = deviceId
        activeUntil = SystemClock.elapsedRealtime() + TTL_MS
    }

    /** 当前是否处于恢复窗口。 */
    fun isPending(): Boolean = SystemClock.elapsedRealtime() < activeUntil

    /** 旧连接 DETACHED 时续窗口，覆盖真实重枚举延迟。 */
    fun extendOnDetached() {
        if (isPending()) activeUntil = SystemClock.elapsedRealtime() + TTL_MS
    }

    fun oldId(): String = oldDeviceId

    /** 失败用完即清，下一次显式操作必须重新登记。 */
    fun clearPending() { activeUntil = 0L }

    /** 恢复成功后短保护窗，忽略同一物理重枚举的重复 ATTACHED。 */
    fun holdAfterRecovery() { activeUntil = SystemClock.elapsedRealtime() + 3_000L }

    @Synchronized
    fun log(msg: String) {
        seq += 1
        val line = "USB_SAVE_REG #$seq $msg"
        UsbLog.open(line)
        Log.i("HRW_SAVEREG", line)
    }
}
