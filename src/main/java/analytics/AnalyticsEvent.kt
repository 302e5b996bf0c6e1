package analytics

/** An analytics event is a [callbacks.BoundCall] with a name as its value. */
typealias AnalyticsEvent = callbacks.BoundCall
