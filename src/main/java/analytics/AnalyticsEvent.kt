package analytics

/** An analytics event carries its event time, the decoder name and its kind, as a [callbacks.BoundCall] does. */
typealias AnalyticsEvent = callbacks.BoundCall
