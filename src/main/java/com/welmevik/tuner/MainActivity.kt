package com.welmevik.tuner

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** 入口：WebView 加载调音页面，并注册 JS 桥。 */
class MainActivity : Activity() {
  private lateinit var hidBridge: HidBridge

  @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    val web = requireViewById<WebView>(R.id.content)
    web.settings.javaScriptEnabled = true
    hidBridge = HidBridge(UsbConnectionManager(this))
    web.addJavascriptInterface(hidBridge, "HidBridge")
    web.loadUrl(getString(R.string.page_url))
  }

  override fun onDestroy() {
    hidBridge.shutdown()
    super.onDestroy()
  }
}
