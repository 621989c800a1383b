/*
 * Hosts the tuner page in a WebView and connects it to the device. onCreate enables JavaScript,
 * registers a HidBridge over a UsbConnectionManager, and registers an AppUiBridge wired to
 * showState and export. It also routes the page's alert, confirm and prompt to one native dialog.
 * The activity owns the manager behind the bridge and shuts it down in onDestroy. The header shows
 * whatever state the page reports, and a row opens a log viewer that joins USB log lines, page log
 * text and a generated summary.
 */
package com.welmevik.tuner

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import java.io.File
import java.io.IOException

/** 入口：WebView 加载调音页面，注册 JS 桥；顶栏显示连接状态，可打开运行日志。 */
class MainActivity : Activity() {
  private lateinit var hidBridge: HidBridge

  @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    val web = requireViewById<WebView>(R.id.content)
    web.settings.javaScriptEnabled = true
    hidBridge = HidBridge(UsbConnectionManager(this))
    // Both interfaces are added before loadUrl, because a WebView exposes added interfaces only to
    // pages loaded afterwards.
    web.addJavascriptInterface(hidBridge, "HidBridge")
    web.addJavascriptInterface(AppUiBridge(this, ::showState, ::export), "AppUiBridge")
    web.webChromeClient = object : WebChromeClient() {
      override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true tells the WebView that the app answers the result itself; an alert shows
        // no cancel button, but closing it without the positive button still cancels it.
        showText(message, null, false, JsAlertConfirm(result), JsAlertCancel(result))
        return true
      }

      override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        showText(message, null, true, JsConfirmAccept(result), JsConfirmCancel(result))
        return true
      }

      override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult): Boolean {
        // A null default becomes an empty string, which is still non-null, so the prompt is the
        // only one of the three dialogs that makes the input field visible.
        showText(message, defaultValue ?: "", true, JsPromptConfirm(result), JsPromptCancel(result))
        return true
      }
    }
    requireViewById<View>(R.id.rowRunLogs).setOnClickListener { showLogs() }
    web.loadUrl(getString(R.string.page_url))
  }

  override fun onDestroy() {
    // The manager is shut down before super, so any open USB connection is released and its
    // receiver unregistered while the activity is being destroyed.
    hidBridge.shutdown()
    super.onDestroy()
  }

  private fun showState(connected: Boolean, device: String, brand: String, brandsJson: String) {
    requireViewById<ImageView>(R.id.headDot).setImageResource(if (connected) R.drawable.dot_on else R.drawable.dot_off)
    requireViewById<TextView>(R.id.tvHeadConn).text = if (connected) "已连接：$device" else "未连接"
    // A blank brand such as "" or "  " falls back to the app name.
    requireViewById<TextView>(R.id.tvHeadTitle).text = brand.ifBlank { getString(R.string.app_name) }
    // Malformed brandsJson gives an empty array instead of an exception, so the brand list is
    // cleared; for example "oops" leaves the list text empty.
    val brands = runCatching { JSONArray(brandsJson) }.getOrDefault(JSONArray())
    requireViewById<TextView>(R.id.devBrandList).text = (0 until brands.length()).joinToString("\n") { brands.optString(it) }
  }

  private fun export(fileName: String, content: String) {
    // The file goes under the app's external files directory; an IOException from writing becomes
    // a failure toast instead of propagating.
    val file = File(getExternalFilesDir(null), fileName)
    val msg = try {
      file.writeText(content)
      "已保存：${file.absolutePath}"
    } catch (e: IOException) {
      "保存失败：${e.message}"
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
  }

  /** 页面的 alert/confirm/prompt；未点按钮就关闭的对话框按取消答复。 */
  private fun showText(message: String, input: String?, withCancel: Boolean, onPositive: (String) -> Unit, onCancel: () -> Unit) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_text)
    dialog.requireViewById<TextView>(R.id.tvDlgTitle).text = getString(R.string.app_name)
    dialog.requireViewById<TextView>(R.id.tvDlgMessage).text = message
    val et = dialog.requireViewById<EditText>(R.id.etDlgInput)
    if (input != null) {
      et.visibility = View.VISIBLE
      et.setText(input)
    }
    // answered stops the dismiss listener from also cancelling after the positive button: the
    // button sets it before dismissing. The negative button, the back key or a touch outside leave
    // it false, so each of those dismissals calls onCancel.
    var answered = false
    dialog.requireViewById<View>(R.id.btnDlgPositive).setOnClickListener {
      answered = true
      onPositive(et.text.toString())
      dialog.dismiss()
    }
    dialog.requireViewById<View>(R.id.btnDlgNegative).apply {
      visibility = if (withCancel) View.VISIBLE else View.GONE
      setOnClickListener { dialog.dismiss() }
    }
    dialog.setOnDismissListener { if (!answered) onCancel() }
    dialog.show()
  }

  /** 运行日志：USB 日志 + 页面日志 + 自动摘要。 */
  private fun showLogs() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_logs)
    val body = dialog.requireViewById<TextView>(R.id.tvLogBody)
    // refresh rebuilds the body from the current logs; it runs when the dialog opens and again
    // after clearing. Copy and export read body.text, so they capture what is shown at that
    // moment.
    val refresh = {
      val lines = UsbLog.dump()
      val page = AppUiBridge.pageLogs()
      body.text = lines.joinToString("\n") + "\n── 页面日志 ──\n" + page + "\n" + UsbLogSummary.build(lines, page)
    }
    refresh()
    dialog.requireViewById<View>(R.id.btnLogCopy).setOnClickListener {
      getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("运行日志", body.text))
      Toast.makeText(this, "日志已复制", Toast.LENGTH_SHORT).show()
    }
    dialog.requireViewById<View>(R.id.btnLogExport).setOnClickListener { export("hrw_run_log.txt", body.text.toString()) }
    dialog.requireViewById<View>(R.id.tvLogClear).setOnClickListener {
      // Both sources are cleared before refresh, so the body then holds only the separator and
      // whatever the summary gives for empty input.
      UsbLog.clear()
      AppUiBridge.clearPageLogs()
      refresh()
    }
    dialog.requireViewById<View>(R.id.btnLogClose).setOnClickListener { dialog.dismiss() }
    dialog.show()
  }
}
