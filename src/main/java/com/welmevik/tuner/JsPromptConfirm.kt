/*
 * Confirms the held prompt result with the entered text, if it is non-null.
 */
package com.welmevik.tuner

import android.webkit.JsPromptResult

internal class JsPromptConfirm(private val result: JsPromptResult?) : (String) -> Unit {
  override fun invoke(text: String) {
    result?.confirm(text)
  }
}
