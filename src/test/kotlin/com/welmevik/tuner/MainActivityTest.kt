/*
 * Checks MainActivity's side of the page: header updates through AppUiBridge.updateState, page log
 * trimming, export files and toasts, and the run log dialog's buttons. It also checks the native
 * dialogs that answer the page's alert, confirm and prompt through their JsResults. Buttons are
 * pressed through Page.perform, which clicks by resource id name, looking in the open dialog first
 * and then in the activity.
 */
package com.welmevik.tuner

import android.content.ClipboardManager
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit creates a new instance for each test, so each test gets its own activity.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val web = activity.requireViewById<WebView>(R.id.content)
  private val chrome get() = web.webChromeClient!!

  /**
   * The logs are static, so they are cleared here, after the field initializer has already built
   * the activity.
   */
  @Before fun clear() {
    UsbLog.clear()
    AppUiBridge.clearPageLogs()
  }

  private fun ui(method: String, args: String) = Page.call(activity, "AppUiBridge", method, args)
  private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
  private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().requireViewById<TextView>(id).text.toString()
  private fun tap(id: Int) = Page.perform(activity, "tap ${activity.resources.getResourceEntryName(id)}")

  @Test fun updateStateShowsHeaderAndIgnoresBadJson() {
    ui("updateState", """{"connected":true,"device":"DSP","brand":"Welmevik","brands":["A","B"]}""")
    assertEquals("已连接：DSP", text(R.id.tvHeadConn))
    assertEquals("Welmevik", text(R.id.tvHeadTitle))
    assertEquals("A\nB", text(R.id.devBrandList))
    assertEquals(R.drawable.dot_on, shadowOf(activity.requireViewById<ImageView>(R.id.headDot).drawable).createdFromResId)
    // Malformed JSON leaves the header as it was.
    ui("updateState", "{connected:")
    assertEquals("已连接：DSP", text(R.id.tvHeadConn))
    // Missing keys read as not connected with a blank brand, so the title falls back to the app
    // name.
    ui("updateState", """{"connected":false}""")
    assertEquals("未连接", text(R.id.tvHeadConn))
    assertEquals(activity.getString(R.string.app_name), text(R.id.tvHeadTitle))
    assertEquals(R.drawable.dot_off, shadowOf(activity.requireViewById<ImageView>(R.id.headDot).drawable).createdFromResId)
  }

  @Test fun pageLogKeepsItsLast20000Characters() {
    // 25,000 characters go in and only the last 20,000 are kept, so all 5,000 x's are dropped.
    ui("pageLog", "x".repeat(5000) + "y".repeat(20000))
    assertEquals("y".repeat(20000), AppUiBridge.pageLogs())
  }

  @Test fun saveExportWritesTheFileAndSaysWhere() {
    ui("saveExport", "preset.txt EQ=1")
    val file = File(activity.getExternalFilesDir(null), "preset.txt")
    assertEquals("EQ=1", file.readText())
    assertEquals("已保存：${file.absolutePath}", ShadowToast.getTextOfLatestToast())
    // The leading blank splits off an empty file name, and the content is expected in
    // hrw_export.txt instead.
    ui("saveExport", " 无名")
    assertEquals("无名", File(activity.getExternalFilesDir(null), "hrw_export.txt").readText())
  }

  @Test fun runLogViewShowsCopiesExportsAndClears() {
    UsbLog.state("STATE_A_UNCLAIMED deviceId=1209:5153:001002")
    ui("pageLog", "页面：开始")
    tap(R.id.rowRunLogs)
    val body = dialogText(R.id.tvLogBody)
    assertTrue(body.contains("STATE_A_UNCLAIMED deviceId=1209:5153:001002"))
    assertTrue(body.contains("页面：开始"))
    // The summary counts the one STATE_A_UNCLAIMED line under its own heading.
    assertTrue(body.contains("[状态A] STATE_A_UNCLAIMED=1"))
    tap(R.id.btnLogCopy)
    assertEquals(body, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    tap(R.id.btnLogExport)
    assertEquals(body, File(activity.getExternalFilesDir(null), "hrw_run_log.txt").readText())
    // Clearing empties both logs and then refreshes the shown body.
    tap(R.id.tvLogClear)
    assertTrue(UsbLog.dump().isEmpty())
    assertEquals("", AppUiBridge.pageLogs())
    assertFalse(dialogText(R.id.tvLogBody).contains("STATE_A_UNCLAIMED"))
    tap(R.id.btnLogClose)
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test fun pageDialogsAnswerThroughJsResults() {
    val alert = JsResult {}
    chrome.onJsAlert(web, "", "保存完成", alert)
    assertEquals("保存完成", dialogText(R.id.tvDlgMessage))
    // Cancelling closes the dialog without the positive button. The dismiss listener runs only
    // once the main looper idles, so the cancel is checked after that.
    ShadowDialog.getLatestDialog().cancel()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(alert).wasCancelled())

    val confirm = JsResult {}
    chrome.onJsConfirm(web, "", "恢复出厂？", confirm)
    // The negative button only dismisses; the dismiss listener then cancels the confirm.
    tap(R.id.btnDlgNegative)
    assertTrue(shadowOf(confirm).wasCancelled())

    var answer: String? = null
    // The lambda runs when the prompt is confirmed and reads the text the dialog passed on.
    val prompt = JsPromptResult { answer = (it as JsPromptResult).stringResult }
    chrome.onJsPrompt(web, "", "预设名称", "默认", prompt)
    val input = ShadowDialog.getLatestDialog().requireViewById<EditText>(R.id.etDlgInput)
    assertEquals("默认", input.text.toString())
    Page.perform(activity, "type 我的预设")
    tap(R.id.btnDlgPositive)
    assertEquals("我的预设", answer)
    // The positive button set answered, so the dismiss that followed did not cancel.
    assertFalse(shadowOf(prompt).wasCancelled())
  }
}
