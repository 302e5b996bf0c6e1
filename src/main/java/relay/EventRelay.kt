/*
 * Pairs an optional Handler with the PlayerListener whose player gets relayed events.
 */
package relay

import android.os.Handler
import player.PlayerListener

class EventRelay(@JvmField val handler: Handler?, @JvmField val listener: PlayerListener)
