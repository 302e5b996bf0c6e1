package callbacks

/** An event for analytics listeners: when it happened, what it carries and which kind it is. */
class BoundCall(@JvmField val eventTime: Long, @JvmField val value: Any?, @JvmField val kind: Int)
