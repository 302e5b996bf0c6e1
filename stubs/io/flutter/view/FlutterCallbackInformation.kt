// Stand-in for the Flutter engine's callback lookup: it finds the callbacks the Dart side registered.
package io.flutter.view

class FlutterCallbackInformation(@JvmField val callbackName: String, @JvmField val callbackLibraryPath: String) {
  companion object {
    @JvmField val registered = HashMap<Long, FlutterCallbackInformation>()

    @JvmStatic fun lookupCallbackInformation(handle: Long) = registered[handle]
  }
}
