// Stand-in for the Flutter engine's injector (instance()) and the Dart callback it runs.
package support

import loader.AssetLoader

class Tuple(@JvmField val assets: Any?, @JvmField val bundlePath: Any?, @JvmField val callback: Any?, @JvmField val kind: Int) {
  @JvmField var loader: Any? = null

  companion object {
    private val shared = Tuple(null, null, null, 0).apply { loader = AssetLoader() }

    @JvmStatic fun instance() = shared
  }
}
