/*
 * Provides a volatile current state, so writes from any thread become visible to readers.
 */
package trackers

import util.StateProvider

class StateTracker(@Volatile @JvmField var currentState: Any?) : StateProvider {
  override fun currentState() = currentState
}
