/*
 * Completes once, through set, the future given to setFuture, or cancel; the first completion
 * stores its result and releases the latch, and later ones change nothing and return false. A
 * cancel is stored as a Cancellation, which get turns into CancellationException, and a successful
 * cancel also cancels the followed future. Listeners added before completion are handed to their
 * executors by the completing thread, outside the lock; later ones are handed over at once.
 */
package futures

import concurrent.ObservableFuture
import java.util.concurrent.*

class Cancellation(@JvmField val mayInterrupt: Boolean)

class ResultFuture<V> : ObservableFuture<V> {
  @Volatile @JvmField var value: Any? = null
  private val done = CountDownLatch(1)
  private val listeners = ArrayList<Runnable>()
  private var followed: Future<*>? = null

  fun set(value: V?) = complete(value)

  fun setFuture(future: ObservableFuture<out V>) {
    followed = future
    future.addListener({ complete(if (future.isCancelled) Cancellation(false) else future.get()) }, Runnable::run)
  }

  override fun cancel(mayInterruptIfRunning: Boolean) =
    complete(Cancellation(mayInterruptIfRunning)).also { if (it) followed?.cancel(mayInterruptIfRunning) }

  private fun complete(result: Any?): Boolean {
    synchronized(this) {
      if (isDone) return false
      value = result
      done.countDown()
    }
    listeners.forEach(Runnable::run)
    return true
  }

  override fun addListener(listener: Runnable, executor: Executor) {
    synchronized(this) {
      if (!isDone) {
        listeners.add { executor.execute(listener) }
        return
      }
    }
    executor.execute(listener)
  }

  override fun isDone() = done.count == 0L
  override fun isCancelled() = value is Cancellation
  override fun get(): V = done.await().let { result() }

  override fun get(timeout: Long, unit: TimeUnit): V {
    if (!done.await(timeout, unit)) throw TimeoutException()
    return result()
  }

  @Suppress("UNCHECKED_CAST")
  private fun result(): V = if (isCancelled) throw CancellationException() else value as V
}
