/*
 * Cancels the held confirm-dialog result, doing nothing when it is null.
 */
package com.welmevik.tuner

import android.webkit.JsResult

internal class JsConfirmCancel(private val result: JsResult?) : () -> Unit {
  override fun invoke() {
    result?.cancel()
  }
}
