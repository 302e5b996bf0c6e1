package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

/** A future that runs listeners once it completes. */
interface ObservableFuture<V> : Future<V> {
  fun addListener(listener: Runnable, executor: Executor)
}
