/*
 * A time-stamped value with an int kind, sent to analytics listeners as an event.
 */
package callbacks

class BoundCall(@JvmField val eventTime: Long, @JvmField val value: Any?, @JvmField val kind: Int)
