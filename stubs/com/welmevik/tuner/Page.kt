package com.welmevik.tuner

import android.app.Activity
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Stand-in for the web tuner page, and the start command: runs MainActivity under Robolectric,
 * plugs the DSP in, then does each line of the calls file named by -Dcalls, printing each call
 * with its answer; at the end the reports the DSP received and the USB log.
 * Lines: `HidBridge.<method> <args>` (args split by blanks, the last takes the rest; `$deviceId`
 * is the last deviceId answered), `permission allow|deny` (the dialog's next answers).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Dsp::class, PermissionDialog::class])
class Page {

  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: return).readLines()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Dsp.plugIn()
    for (line in calls.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
      println("> $line")
      println("< ${perform(activity, line)}")
    }
    println("== DSP 收到的报告")
    Dsp.reports.forEach { (id, data) -> println("report=0x%02X %s".format(id, data.joinToString(" ") { "%02X".format(it) })) }
    println("== USB 日志")
    UsbLog.dump().forEach(::println)
  }

  companion object {
    private var deviceId = ""

    fun perform(activity: Activity, line: String): String {
      val word = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "")
      return when (word) {
        "permission" -> { PermissionDialog.allow = rest == "allow"; "权限对话框将答：$rest" }
        else -> call(activity, word.substringBefore('.'), word.substringAfter('.'), rest)
      }
    }

    /** Calls a bridge method the page may call, on a JavaBridge thread while the main looper idles. */
    fun call(activity: Activity, bridge: String, method: String, args: String = ""): String {
      val target = shadowOf(activity.requireViewById<WebView>(R.id.content)).getJavascriptInterface(bridge)
      val m = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
      val parts = args.replace("\$deviceId", deviceId).split(Regex("\\s+"), m.parameterCount.coerceAtLeast(1))
      val values = m.parameterTypes.mapIndexed { i, t -> if (t == Int::class.java) Integer.decode(parts[i]) else parts[i] }
      var answer = ""
      val thread = Thread({
        answer = runCatching { m.invoke(target, *values.toTypedArray())?.toString() ?: "" }.getOrElse { "异常：${it.cause ?: it}" }
      }, "JavaBridge")
      thread.start()
      while (thread.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        thread.join(5)
      }
      shadowOf(Looper.getMainLooper()).idle()
      Regex("\"deviceId\":\"([^\"]+)\"").find(answer)?.let { deviceId = it.groupValues[1] }
      return answer
    }
  }
}
