package futures

import concurrent.ObservableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The value of a cancelled [ResultFuture]. */
class Cancellation(@JvmField val mayInterrupt: Boolean)

/** A future completed by [set], by [cancel], or as the future given to [setFuture] completes. */
class ResultFuture<V> : ObservableFuture<V> {
  @Volatile @JvmField var value: Any? = null
  private val done = CountDownLatch(1)
  private var listeners: ArrayList<Runnable>? = ArrayList()
  private var followed: ObservableFuture<*>? = null

  fun set(value: V?) = complete(value)

  fun setFuture(future: ObservableFuture<out V>): Boolean {
    synchronized(this) {
      if (isDone) return false
      followed = future
    }
    future.addListener({ complete(if (future.isCancelled) Cancellation(false) else future.get()) }, Runnable::run)
    return true
  }

  override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
    if (!complete(Cancellation(mayInterruptIfRunning))) return false
    followed?.cancel(mayInterruptIfRunning)
    return true
  }

  private fun complete(result: Any?): Boolean {
    val toRun = synchronized(this) {
      val waiting = listeners ?: return false
      value = result
      listeners = null
      done.countDown()
      waiting
    }
    toRun.forEach(Runnable::run)
    return true
  }

  override fun addListener(listener: Runnable, executor: Executor) {
    val task = Runnable { executor.execute(listener) }
    synchronized(this) { listeners?.let { it.add(task); return } }
    task.run()
  }

  override fun isDone() = done.count == 0L
  override fun isCancelled() = value is Cancellation

  override fun get(): V {
    done.await()
    return result()
  }

  override fun get(timeout: Long, unit: TimeUnit): V {
    if (!done.await(timeout, unit)) throw TimeoutException()
    return result()
  }

  @Suppress("UNCHECKED_CAST")
  private fun result(): V {
    if (isCancelled) throw CancellationException()
    return value as V
  }
}
