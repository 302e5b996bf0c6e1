/*
 * A single-method callback that is handed a new state of any type.
 */
package constraints

fun interface StateListener {
  fun onStateChanged(state: Any?)
}
