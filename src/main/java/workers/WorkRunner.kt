/*
 * Pairs a Worker, which starts by returning an ObservableFuture, with a result future.
 */
package workers

import concurrent.ObservableFuture
import futures.ResultFuture

interface Worker {
  fun startWork(): ObservableFuture<*>
}

class WorkRunner(@JvmField val future: ResultFuture<*>, @JvmField val worker: Worker)
