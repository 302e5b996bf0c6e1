// Stand-in for the Flutter engine's method channel: a call goes to its messenger.
package channel

fun interface MethodResult {
  fun success(value: Any?)
}

interface Messenger {
  fun send(channel: String, method: String, arguments: Any?, result: MethodResult?)
}

fun interface MethodHandler {
  fun onMethodCall(method: String, arguments: Any?, result: MethodResult)
}

class MessageChannel(@JvmField val messenger: Messenger, @JvmField val name: String) {
  @JvmField var handler: MethodHandler? = null

  /**
   * Unlike Flutter's MethodChannel, not registered with the messenger.
   */
  fun setHandler(handler: MethodHandler?) {
    this.handler = handler
  }

  fun invokeMethod(method: String, arguments: Any?, result: MethodResult?) {
    messenger.send(name, method, arguments, result)
  }
}
