package com.welmevik.tuner

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Stand-in for the web tuner page, and the start command: runs MainActivity under Robolectric,
 * plugs the DSP in, then does each line of the calls file named by -Dcalls, printing each call
 * with its answer; at the end the reports the DSP received and the USB log.
 * Lines: `HidBridge.<method> <args>` or `AppUiBridge.<method> <args>` (args split by blanks, the
 * last takes the rest; `$deviceId` is the last deviceId answered), `permission allow|deny` (the
 * dialog's next answers), `alert|confirm|prompt <text>` (the page's own dialogs), `tap <idName>`,
 * `type <text>` (into the open dialog's input), `screen` (the texts the screen and a dialog show),
 * `usb detach|attach` (the DSP unplugged, or plugged back under a new device name).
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
      val toast = ShadowToast.getLatestToast()
      println("< ${perform(activity, line)}")
      if (ShadowToast.getLatestToast() !== toast) println("  [提示] ${ShadowToast.getTextOfLatestToast()}")
    }
    println("== DSP 收到的报告")
    Dsp.reports.forEach { (id, data) -> println("report=0x%02X %s".format(id, data.joinToString(" ") { "%02X".format(it) })) }
    println("== USB 日志")
    UsbLog.dump().forEach(::println)
  }

  companion object {
    private var deviceId = ""
    private var pageDialog: JsPromptResult? = null

    fun perform(activity: Activity, line: String): String {
      val word = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "")
      return when (word) {
        "permission" -> { PermissionDialog.allow = rest == "allow"; "权限对话框将答：$rest" }
        "usb" -> {
          if (rest == "detach") Dsp.unplug() else Dsp.plugIn()
          idle()
          // The app's reconnect runs off the main thread and may wait for the permission dialog
          Thread.getAllStackTraces().keys.filter { it.name == "USB-REENUM" }.forEach { t ->
            while (t.isAlive) { idle(); t.join(5) }
          }
          idle()
          "DSP 已${if (rest == "detach") "拔出" else "插入"}"
        }
        "alert", "confirm", "prompt" -> {
          val web = activity.requireViewById<WebView>(R.id.content)
          // Robolectric's JsResult.cancel() only records the cancel, so a tap reports that one
          val result = JsPromptResult { r -> println("  [页面得到] 确定${(r as JsPromptResult).stringResult?.let { "「$it」" } ?: ""}") }
          pageDialog = result
          when (word) {
            "alert" -> web.webChromeClient!!.onJsAlert(web, web.url, rest, result)
            "confirm" -> web.webChromeClient!!.onJsConfirm(web, web.url, rest, result)
            else -> web.webChromeClient!!.onJsPrompt(web, web.url, rest, "", result)
          }
          idle()
          "对话框已弹出"
        }
        "tap" -> {
          val id = R.id::class.java.getField(rest).getInt(null)
          (openDialog()?.findViewById(id) ?: activity.requireViewById<View>(id)).performClick()
          idle()
          pageDialog?.takeIf { shadowOf(it).wasCancelled() }?.let { println("  [页面得到] 取消"); pageDialog = null }
          "已点击 $rest"
        }
        "type" -> { openDialog()!!.requireViewById<EditText>(R.id.etDlgInput).setText(rest); "已输入" }
        "screen" -> (listOf(activity.window.decorView) + listOfNotNull(openDialog()?.window?.decorView))
          .flatMap(::texts).joinToString("\n", "\n")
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
      // WebView runs bridge methods on its own JavaBridge thread. Here each call gets a fresh
      // thread of that name, and the main looper idles meanwhile so dialogs and broadcasts still
      // run.
      val thread = Thread({
        answer = runCatching { m.invoke(target, *values.toTypedArray())?.toString() ?: "" }.getOrElse { "异常：${it.cause ?: it}" }
      }, "JavaBridge")
      thread.start()
      while (thread.isAlive) {
        idle()
        thread.join(5)
      }
      idle()
      Regex("\"deviceId\":\"([^\"]+)\"").find(answer)?.let { deviceId = it.groupValues[1] }
      return answer
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Texts of the shown TextViews (buttons and inputs too) under [v], in layout order. */
    private fun texts(v: View): List<String> = when {
      !v.isShown -> emptyList()
      v is TextView -> listOf("  " + v.text)
      v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
      else -> emptyList()
    }
  }
}
