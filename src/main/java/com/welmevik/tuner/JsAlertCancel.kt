/*
 * Cancels the held alert result; a null result does nothing.
 */
package com.welmevik.tuner

import android.webkit.JsResult

internal class JsAlertCancel(private val result: JsResult?) : () -> Unit {
  override fun invoke() {
    result?.cancel()
  }
}
