package app.dispatch

import activity.*
import android.os.Handler
import android.os.Looper
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.*
import bridge.*
import callbacks.BoundCall
import com.adjust.sdk.*
import common.*
import core.RetryResult
import executor.SerialExecutor
import futures.ResultFuture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pip.*
import player.*
import scheduling.*
import session.*
import source.*
import vn.hunghd.flutterdownloader.DownloadWorker
import work.*
import workers.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
  private val main = Looper.getMainLooper()
  private val unset = -9223372036854775807L
  private val player = PlayerImpl()
  private val listener = PlayerListener(player)
  private val events = ArrayList<Any?>()

  init {
    player.listeners.listeners.add { id, e -> events.add(id to e) }
    player.analytics.listeners.add { id, e -> events.add(id to (e as BoundCall).value) }
    DownloadWorker.Q = null
  }

  /** Runs a task as the app does: posted to the main looper. */
  private fun dispatch(kind: Int, target: Any?, payload: Any?) {
    Handler(main).post(DispatchRunnable(kind, target, payload))
    shadowOf(main).idle()
  }

  // Work

  @Test fun serialExecutorRunsTasksInOrderPastAThrowingOne() {
    val serial = SerialExecutor { Handler(main).post(it) }
    serial.execute { events.add("a") }
    serial.execute { throw IllegalStateException() }
    serial.execute { events.add("c") }
    assertThrows(IllegalStateException::class.java) { shadowOf(main).idle() }
    shadowOf(main).idle()
    assertEquals(listOf("a", "c"), events)
  }

  @Test fun entryFirstTaskSchedulesNextWhenItThrows() {
    val serial = SerialExecutor { events.add(it) }
    serial.execute {}
    serial.execute {}
    assertThrows(IllegalStateException::class.java) { dispatch(15, serial, Runnable { throw IllegalStateException() }) }
    assertEquals(2, events.size)
  }

  @Test fun timeoutStopsWorkThenItsRunningFutureIsCancelled() {
    val task = WorkTask()
    val input = ResultFuture<Any?>()
    dispatch(8, task, input)
    assertFalse(input.isDone)
    dispatch(10, TimeoutTask(WorkLauncher()), StartToken(task))
    assertEquals(3, task.stopReason)
    dispatch(8, task, input)
    assertTrue(task.resultFuture.isCancelled && input.isCancelled)
  }

  @Test fun workRunnerStartsWorkUnlessCancelled() {
    val worker = ConstraintTrackingWorker()
    val caller = ResultFuture<Any?>()
    dispatch(16, WorkRunner(ResultFuture<Any?>(), worker), caller)
    worker.future.set("done")
    assertEquals("done", caller.get())
    val cancelled = ResultFuture<Any?>().apply { cancel(true) }
    val other = ResultFuture<Any?>()
    dispatch(16, WorkRunner(cancelled, object : Worker { override fun startWork() = throw AssertionError() }), other)
    assertTrue(other.isCancelled)
  }

  @Test fun constraintWorkerRetriesOrFollowsInnerFuture() {
    val unmet = ConstraintTrackingWorker().apply { v = true }
    dispatch(18, unmet, ResultFuture<Any?>())
    assertTrue(unmet.future.value is RetryResult)
    val met = ConstraintTrackingWorker()
    val inner = ResultFuture<Any?>()
    dispatch(18, met, inner)
    assertFalse(met.future.isDone)
    inner.set(7)
    assertEquals(7, met.future.get())
    val cancelling = ConstraintTrackingWorker()
    val followed = ResultFuture<Any?>()
    dispatch(18, cancelling, followed)
    cancelling.future.cancel(true)
    assertTrue(followed.isCancelled)
  }
}
