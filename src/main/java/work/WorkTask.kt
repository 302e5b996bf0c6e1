/*
 * Holds a work item's result future and its stop reason, -1 until set.
 */
package work

import futures.ResultFuture

class WorkTask {
  @JvmField val resultFuture = ResultFuture<Any?>()
  @Volatile @JvmField var stopReason = -1
}

class StartToken(@JvmField val work: WorkTask)
