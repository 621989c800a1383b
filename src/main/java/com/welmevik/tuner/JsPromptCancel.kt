/*
 * Cancels the held prompt result; a null result is ignored.
 */
package com.welmevik.tuner

import android.webkit.JsPromptResult

internal class JsPromptCancel(private val result: JsPromptResult?) : () -> Unit {
  override fun invoke() {
    result?.cancel()
  }
}
