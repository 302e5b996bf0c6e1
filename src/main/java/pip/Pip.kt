/*
 * Holds what a picture-in-picture poll needs: activity, handler and poll task, plus the player's
 * session and PiP flag.
 */
package pip

import android.app.Activity
import android.os.Handler

class PipController(@JvmField val activity: Activity?, @JvmField var handler: Handler?) {
  @JvmField var pollTask: Runnable? = null
}

class VideoPlayer(@JvmField var mediaSession: MediaSession?) {
  @JvmField var pictureInPicture = false

  fun setPictureInPicture(on: Boolean) {
    pictureInPicture = on
  }
}
