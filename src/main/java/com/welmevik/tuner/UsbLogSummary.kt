/*
 * Turns USB tuning log lines into a multi-line summary report. build can append page log text to
 * the given lines, then uses count to tally how many lines contain each fixed status marker, and
 * uses extractAll to collect device fingerprints. Each report section prints its raw counts. Most
 * sections also print a yes/no verdict from yn, based on whether a key count is positive.
 */
package com.welmevik.tuner

object UsbLogSummary {

    /**
     * Counts lines, not occurrences: a line containing the needle twice adds one. The match is a
     * plain substring test, so a marker also counts when it sits inside longer text.
     */
    private fun count(lines: List<String>, needle: String): Int =
        lines.count { it.contains(needle) }

    /** 提取形如 deviceId=XXXX:YYYY:token 中的设备指纹 */
    private fun extractAll(lines: List<String>, prefix: String): List<String> {
        // The prefix is escaped so it matches literally. The group is four hex digits, a colon,
        // four hex digits, a colon, then lowercase letters or digits, e.g. deviceId=1a2b:3C4D:x9
        // captures 1a2b:3C4D:x9.
        val re = Regex(Regex.escape(prefix) + "([0-9a-fA-F]{4}:[0-9a-fA-F]{4}:[0-9a-z]+)")
        // Only the first match on each line is kept and lines without a match are dropped, so the
        // list follows log order.
        return lines.mapNotNull { line -> re.find(line)?.groupValues?.get(1) }
    }

    private fun yn(b: Boolean) = if (b) "是" else "否"

    /**
     * 由日志行（可并上页面 log）统计各状态标记的出现次数，生成实验摘要；无日志时返回空串。
     */
    fun build(lines: List<String>, pageLog: String = ""): String {
        // Page log text is split on newlines, trimmed and cleared of empty lines, then appended
        // after the given lines. A blank pageLog leaves the list unchanged.
        val all = if (pageLog.isBlank()) lines else lines + pageLog.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (all.isEmpty()) return ""

        val aUnclaimed   = count(all, "STATE_A_UNCLAIMED")
        val readSkip     = count(all, "READ_LOOP_SKIP")
        // The ok=true and ok=false markers are counted separately because a bare CLAIM_SUCCESS
        // needle would match both.
        val claimOkTrue  = count(all, "CLAIM_SUCCESS ok=true")
        val claimOkFalse = count(all, "CLAIM_SUCCESS ok=false")
        val claimSkip    = count(all, "CLAIM_SKIP")
        val savingApp    = count(all, "闪存写入成功")
        val eqWriteOk15  = count(all, "15/15 槽写入成功")      // EQ 写入确认
        val eqReadVer15  = count(all, "15/15 槽回读验证成功")   // EQ 读回验证确认
        val eqEnableOk   = count(all, "EQ 使能=1 写入并读回确认成功")
        val cmd53Out     = count(all, "cmd=0x53")
        val saveStart    = count(all, "SAVE_REG_START")
        val detached     = count(all, "设备拔出 DETACHED")
        val attached     = count(all, "触发源=ATTACHED")
        val reenumFound  = count(all, "REENUM_DEVICE_FOUND")
        val recoverOk    = count(all, "REENUM_RECOVERY_SUCCESS")
        val recoverFail  = count(all, "REENUM_RECOVERY_FAIL")
        val relOk        = count(all, "RELEASE_INTERFACE ok=true")
        val relFail      = count(all, "RELEASE_INTERFACE ok=false")
        val relSkip      = count(all, "RELEASE_SKIP")
        val relSuccess   = count(all, "RELEASE_SUCCESS")
        val detachWhileClaimed = count(all, "DETACHED_WHILE_CLAIMED")

        // 取首次=旧指纹，取末次=新指纹；出现过多种不同指纹即视为 ID 变化
        val fingerprints = extractAll(all, "deviceId=")
        val oldFp = fingerprints.firstOrNull() ?: "-"
        val newFp = fingerprints.lastOrNull() ?: "-"
        // Example: fingerprints [a, b, a] give old a and new a, yet two distinct values still mark
        // the ID as changed.
        val fpChanged = fingerprints.distinct().size > 1

        return buildString {
            appendLine("")
            appendLine("════════════ 实验自动摘要（由日志统计，无需手填）════════════")
            // This verdict depends only on the STATE_A_UNCLAIMED count; READ_LOOP_SKIP is shown
            // for reference.
            appendLine("[状态A] STATE_A_UNCLAIMED=$aUnclaimed · READ_LOOP_SKIP=$readSkip  → 未连接时不占 HID：${yn(aUnclaimed > 0)}")
            appendLine("[状态B] CLAIM_SUCCESS(ok=true)=$claimOkTrue · (ok=false)=$claimOkFalse · CLAIM_SKIP=$claimSkip")
            // The verdict needs both the write and read-back confirmations. The EQ enable count is
            // printed but does not affect it.
            appendLine("[应用调音] 15/15写入成功=$eqWriteOk15 · 15/15回读验证=$eqReadVer15 · EQ使能确认=$eqEnableOk  → ${yn(eqWriteOk15 > 0 && eqReadVer15 > 0)}")
            // Only the page's flash-write message decides this verdict; the cmd=0x53 and
            // SAVE_REG_START counts are informational.
            appendLine("[固化到设备] cmd=0x53发出=$cmd53Out · SAVE_REG_START=$saveStart · 页面闪存写入成功=$savingApp  → ${yn(savingApp > 0)}")
            appendLine("[重新枚举] DETACHED=$detached · ATTACHED=$attached · oldDeviceId=$oldFp · newDeviceId=$newFp · ID变化=${yn(fpChanged)}")
            appendLine("[固化后恢复] REENUM_RECOVERY_SUCCESS=$recoverOk · FAIL=$recoverFail · REENUM_DEVICE_FOUND=$reenumFound  → ${yn(recoverOk > 0)}")
            appendLine("[释放] RELEASE_INTERFACE ok=true=$relOk · ok=false=$relFail · RELEASE_SKIP=$relSkip · RELEASE_SUCCESS=$relSuccess  → 成功释放过：${yn(relOk > 0)}")
            // This note is printed only when some detach happened while the interface was claimed.
            if (detachWhileClaimed > 0) {
                appendLine("[说明] 有 $detachWhileClaimed 次「设备离线时释放」⇒ 那几条 RELEASE_INTERFACE ok=false 属正常，非故障")
            }
            appendLine("[需人工确认] 实体按键是否恢复 / 是否弹爆音提示 —— 日志无法判定")
            appendLine("═══════════════════════════════════════════════════════")
        }
    }
}
