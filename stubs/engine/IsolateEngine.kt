// Stand-in for the Flutter engine: keeps the callbacks it is asked to run and the calls sent to Dart.
package engine

import android.content.Context
import channel.Messenger
import channel.MethodResult
import support.Tuple

class DartRunner : Messenger {
  @JvmField val callbacks = ArrayList<Tuple>()
  @JvmField val sent = ArrayList<List<Any?>>()

  fun runCallback(callback: Tuple) {
    callbacks.add(callback)
  }

  override fun send(channel: String, method: String, arguments: Any?, result: MethodResult?) {
    sent.add(listOf(channel, method, arguments))
  }
}

class IsolateEngine(
  @JvmField val context: Context,
  loader: Any?,
  platformViews: io.flutter.plugin.platform.q_2,
  autoRegister: Boolean,
  waitForRestoration: Boolean
) {
  @JvmField val dartRunner = DartRunner()
}
