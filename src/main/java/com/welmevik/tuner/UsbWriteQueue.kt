/*
 * Sends USB report writes through one daemon thread and lets callers block until they get the byte
 * count. submit wraps a request with a merge key and a latch, enqueues it and waits. The worker
 * takes everything queued, keeps one entry per key, and writes each entry through execute under
 * the connection's ioLock. It then hands each kept entry's result to the entries it replaced.
 * shutdown, or the worker exiting, fails whatever is still queued with -1.
 */
package com.welmevik.tuner

import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 写指令队列 + 合并。独有写线程：从阻塞队列取请求，按合并键覆盖后批量写出。
 *
 * 合并规则：合并键相同的写请求，一批中只保留最新一条（保留最终值）。
 * 不同键的写请求各自写出一次，顺序按键首次入队的顺序。
 *
 * 入队前与进入 I/O 锁后各校验一次连接：跨线程失效（断线/重连换 conn）时丢弃请求并打 STALE，绝不写已失效 conn。
 */
class UsbWriteQueue {

    /**
     * A reportId above 0 is sent as a prefix byte; transferTimeoutMs goes straight to the USB
     * transfer call.
     */
    class Request(val target: UsbConnectionManager.Conn, val reportId: Int, val payload: ByteArray, val transferTimeoutMs: Int)

    private class Queued(val req: Request, val key: String) {
        val latch = CountDownLatch(1)
        /**
         * Volatile so that a caller whose wait ended by timeout still reads a value the writer
         * thread sets.
         */
        @Volatile var result = RESULT_PENDING
    }

    @Volatile private var running = true
    private val queue = LinkedBlockingQueue<Queued>()
    private val thread: Thread

    init {
        thread = Thread {
            val batch = ArrayList<Queued>(16)
            while (running) {
                try {
                    // The 500 ms poll timeout lets an idle loop recheck running instead of
                    // blocking forever.
                    val first = queue.poll(500L, TimeUnit.MILLISECONDS) ?: continue
                    batch.clear()
                    batch.add(first)
                    // drainTo takes everything queued at this moment, so requests that arrived
                    // during the previous batch are merged together.
                    queue.drainTo(batch)
                    // 同 key 后者覆盖前者：保留首次位置，取最新请求
                    val merged = LinkedHashMap<String, Queued>()
                    // Reassigning an existing LinkedHashMap key keeps its first position but
                    // replaces the value; superseded entries are never executed and their callers
                    // get the result of the request that replaced them.
                    for (q in batch) merged[q.key] = q
                    if (batch.size > 1) UsbLog.write("队列批处理：${batch.size} 条 → 合并后 ${merged.size} 条")
                    for (q in merged.values) execute(q)
                    // This runs only after every kept entry has executed, so the result copied to
                    // a replaced entry is final.
                    for (q in batch) if (merged[q.key] !== q) { q.result = merged.getValue(q.key).result; q.latch.countDown() }
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    UsbLog.error("写队列异常: ${e.message}")
                }
            }
            // Reached after break or once running is false, so requests left in the queue are
            // failed rather than left waiting.
            releaseQueued("队列线程退出")
        }.apply {
            name = "USB-WRITE"
            isDaemon = true
            start()
        }
    }

    /** 入队并同步等写完成后返回写入字节数（负值=失败）。waitMs 内未完成按 -1 返回。 */
    @Throws(InterruptedException::class)
    fun submit(req: Request, waitMs: Long): Int {
        if (!running) return -1
        if (!req.target.usable()) return -1   // 入队前校验，TOCTOU 由执行时二次校验兜底
        val q = Queued(req, mergeKey(req))
        queue.put(q)
        // A timeout does not remove the entry from the queue, so the write may still go out after
        // -1 is returned.
        q.latch.await(waitMs, TimeUnit.MILLISECONDS)
        return if (q.result != RESULT_PENDING) q.result else -1
    }

    fun shutdown() {
        // running is cleared before the interrupt so the worker starts no new cycle. This
        // releaseQueued and the one at thread exit may both run, each draining whatever remains.
        running = false
        thread.interrupt()
        releaseQueued("shutdown")
    }

    /** 线程退出/shutdown 时释放还在队列、永远不会被执行的请求——各自返回 -1 并 countDown，避免 submit() 调用方阻塞直到超时。 */
    private fun releaseQueued(reason: String) {
        var n = 0
        while (true) {
            val q = queue.poll() ?: break
            q.result = -1
            q.latch.countDown()
            n++
        }
        if (n > 0) UsbLog.write("写队列释放未执行请求 $n 条（$reason）")
    }

    private fun execute(q: Queued) {
        val r = q.req
        val conn = r.target
        try {
            if (!conn.usable()) {
                UsbLog.stale("${conn.tag()} 写请求丢弃（连接不可用 closed=${conn.closed}）")
                q.result = -1
                return
            }
            val t0 = SystemClock.elapsedRealtime()
            var via = "none"
            var n = -1
        // reportId > 0 时在负载前补 reportId 字节
        val frame = if (r.reportId > 0) byteArrayOf(r.reportId.toByte()) + r.payload else r.payload
            synchronized(conn.ioLock) {
                // Second check under ioLock, because the connection may have closed between the
                // first check and taking the lock.
                if (!conn.usable()) {
                    UsbLog.stale("${conn.tag()} 写请求丢弃（进入临界区时连接已关闭）")
                    n = -1
                } else {
                    try {
                    val ep = conn.outEp
                    if (ep == null) {
                        via = "ctrl(SET_REPORT)"
                        // The high byte 0x02 is the HID Output report type and the low byte is the
                        // report id, e.g. reportId 5 gives 0x0205. This path is used only when
                        // there is no OUT endpoint.
                        val reportValue = (0x02 shl 8) or (r.reportId and 0xFF)
                        // HID 类请求 SET_REPORT: bmRequestType=0x21, bRequest=0x09
                        n = conn.usbConn.controlTransfer(0x21, 0x09, reportValue, conn.iface.id,
                            frame, frame.size, r.transferTimeoutMs)
                    } else {
                        via = "outEp(0x${"%02X".format(ep.address)})"
                        n = conn.usbConn.bulkTransfer(ep, frame, frame.size, r.transferTimeoutMs)
                    }
                    } catch (e: Exception) {
                        n = -1
                        UsbLog.error("${conn.tag()} 写异常: ${e.javaClass.simpleName} ${e.message}")
                    }
                }
            }
            val dur = SystemClock.elapsedRealtime() - t0
            q.result = n
            // The fifth payload byte is logged as cmd, or ? for payloads shorter than five bytes.
            val cmd = if (r.payload.size >= 5) "0x%02X".format(r.payload[4]) else "?"
            if (n >= 0) {
                conn.unansweredWrites.incrementAndGet()   // 真写起来了（n==0 也算已下发）
                UsbLog.write("${conn.tag()} report=0x${(r.reportId and 0xFF).toString(16)} cmd=$cmd payload=${r.payload.size}B frame=${frame.size}B → 已写 ${n}B via=$via duration=${dur}ms")
            } else {
                UsbLog.error("${conn.tag()} 写入失败 report=0x${(r.reportId and 0xFF).toString(16)} cmd=$cmd frame=${frame.size}B n=$n via=$via duration=${dur}ms")
            }
        } catch (t: Throwable) {
            // 兜底：防任何异常（含 Error）杀死写线程致队列永久卡死
            UsbLog.error("写执行异常（兜底）: ${t.javaClass.simpleName} ${t.message}")
            q.result = -1
        } finally {
            q.latch.countDown()   // 无论如何都释放调用方，绝不悬挂
        }
    }

    /** 合并键：reportId + payload 前 5 字节，仅针对 10B 指令生效；其余请求键唯一、不合并。 */
    private fun mergeKey(req: Request): String {
        val p = req.payload
        // A payload that is not exactly 10 bytes is keyed by the request object's identity hash
        // rather than its contents, so equal contents are not merged.
        if (p.size != 10) return "u-${System.identityHashCode(req)}"
        val sb = StringBuilder(16)
        sb.append(req.reportId).append('|')
        // Example: reportId 1 with a payload starting 0A 0B 0C 0D 0E gives key 1|0a0b0c0d0e. Bytes
        // 5 to 9 are ignored, so a later request differing only there replaces the earlier one.
        for (i in 0 until 5) sb.append("%02x".format(p[i]))
        return sb.toString()
    }

    /**
     * Int.MIN_VALUE is never a real transfer count, so it marks an unfinished entry apart from any
     * result, including -1.
     */
    private companion object { const val RESULT_PENDING = Int.MIN_VALUE }
}
