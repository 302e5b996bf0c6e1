/*
 * A Future that also accepts listeners, each with the executor to run it on.
 */
package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface ObservableFuture<V> : Future<V> {
  fun addListener(listener: Runnable, executor: Executor)
}
