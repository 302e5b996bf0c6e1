/*
 * A static accessor on HostActivity copies the activity's OnBackInvokedDispatcher into a
 * BackDispatcher's invoker field.
 */
package activity

import android.app.Activity
import android.window.OnBackInvokedDispatcher

class BackDispatcher {
  @JvmField var invoker: OnBackInvokedDispatcher? = null
}

open class HostActivity : Activity() {
  companion object {
    @JvmStatic fun `_access$addObserverForBackInvoker`(activity: HostActivity, dispatcher: BackDispatcher) {
      dispatcher.invoker = activity.onBackInvokedDispatcher
    }
  }
}
