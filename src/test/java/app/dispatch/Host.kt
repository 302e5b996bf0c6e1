package app.dispatch

import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs a task as the app does: posted to the main looper, which then runs what is due. */
fun dispatch(kind: Int, target: Any?, payload: Any?) {
  Handler(Looper.getMainLooper()).post(DispatchRunnable(kind, target, payload))
  shadowOf(Looper.getMainLooper()).idle()
}
