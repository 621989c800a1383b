/*
 * Confirms the held confirm-dialog result; the text is unused and null is skipped.
 */
package com.welmevik.tuner

import android.webkit.JsResult

internal class JsConfirmAccept(private val result: JsResult?) : (String) -> Unit {
  override fun invoke(text: String) {
    result?.confirm()
  }
}
