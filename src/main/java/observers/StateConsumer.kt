/*
 * A single-method callback that takes a state of any type.
 */
package observers

fun interface StateConsumer {
  fun onState(state: Any?)
}
