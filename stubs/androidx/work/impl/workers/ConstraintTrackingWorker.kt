// Stand-in for WorkManager's constraint-tracking worker: its result is settled by the app's tasks.
package androidx.work.impl.workers

import futures.ResultFuture
import workers.Worker

class ConstraintTrackingWorker : Worker {
  @JvmField val u = Any()
  @Volatile @JvmField var v = false
  @JvmField val future = ResultFuture<Any?>()

  override fun startWork() = future
}
