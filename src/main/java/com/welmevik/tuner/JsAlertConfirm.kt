/*
 * Confirms the held alert result, ignoring the text; null is skipped.
 */
package com.welmevik.tuner

import android.webkit.JsResult

internal class JsAlertConfirm(private val result: JsResult?) : (String) -> Unit {
  override fun invoke(text: String) {
    result?.confirm()
  }
}
