// Stand-in for the Flutter engine's loader: where the app's Dart bundle lies.
package loader

class AppInfo(@JvmField val bundlePath: String)

class AssetLoader {
  @JvmField val appInfo = AppInfo("flutter_assets")
}
