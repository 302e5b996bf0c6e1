package core

/** The result of work that is to be retried. */
class RetryResult
