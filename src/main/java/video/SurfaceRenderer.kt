/*
 * Holds the current SurfaceTexture and Surface, and the player listeners that learn of a new one.
 */
package video

import android.graphics.SurfaceTexture
import android.view.Surface
import player.PlayerListener

class SurfaceRenderer {
  @JvmField var surfaceTexture: SurfaceTexture? = null
  @JvmField var surface: Surface? = null
  @JvmField val listeners = ArrayList<PlayerListener>()
}
