/*
 * Diagnostics wraps Kotlin's check, which throws IllegalStateException on false, and Android's
 * error log.
 */
package util

import android.util.Log

interface StateProvider {
  fun currentState(): Any?
}

object Diagnostics {
  fun checkState(ok: Boolean) = check(ok)

  fun logError(tag: String, message: String, throwable: Throwable) {
    Log.e(tag, message, throwable)
  }
}
