package relay

import android.os.Handler
import player.PlayerListener

/** Relays a renderer's events to [listener] on [handler]. */
class EventRelay(@JvmField val handler: Handler?, @JvmField val listener: PlayerListener)
