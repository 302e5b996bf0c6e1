// Stand-in for the downloader plugin's worker: the handler of its background channel.
package vn.hunghd.flutterdownloader

import android.content.Context
import android.util.Log
import channel.MessageChannel
import channel.MethodHandler
import channel.MethodResult
import engine.IsolateEngine

class DownloadWorker(@JvmField val d: Context) : MethodHandler {
  @JvmField var x: MessageChannel? = null

  fun u(message: String) {
    Log.e("DownloadWorker", message)
  }

  override fun onMethodCall(method: String, arguments: Any?, result: MethodResult) = result.success(null)

  companion object {
    @JvmField val O = Any()
    @JvmField var Q: IsolateEngine? = null
  }
}
