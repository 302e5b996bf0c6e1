package app.dispatch

import android.os.Handler
import android.os.Looper
import androidx.work.impl.workers.ConstraintTrackingWorker
import core.RetryResult
import executor.SerialExecutor
import futures.ResultFuture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scheduling.*
import work.*
import workers.*

@RunWith(RobolectricTestRunner::class)
class WorkTasksTest {
  @Test fun serialExecutorRunsTasksInOrderPastAThrowingOne() {
    val ran = ArrayList<String>()
    val serial = SerialExecutor { Handler(Looper.getMainLooper()).post(it) }
    serial.execute { ran.add("a") }
    serial.execute { throw IllegalStateException() }
    serial.execute { ran.add("c") }
    assertThrows(IllegalStateException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("a", "c"), ran)
  }

  @Test fun entryFirstTaskSchedulesNextWhenItThrows() {
    val handedOn = ArrayList<Runnable>()
    val serial = SerialExecutor { handedOn.add(it) }
    serial.execute {}
    serial.execute {}
    assertThrows(IllegalStateException::class.java) { dispatch(15, serial, Runnable { throw IllegalStateException() }) }
    assertEquals(2, handedOn.size)
  }

  @Test fun runningWorkIsCancelledOnlyWithItsTask() {
    val task = WorkTask()
    val input = ResultFuture<Any?>()
    dispatch(8, task, input)
    assertFalse(input.isDone)
    task.resultFuture.cancel(true)
    dispatch(8, task, input)
    assertTrue(input.isCancelled)
  }

  @Test fun timeoutStopsWorkWithReason3() {
    val work = WorkTask()
    dispatch(10, TimeoutTask(WorkLauncher()), StartToken(work))
    assertTrue(work.resultFuture.isCancelled)
    assertEquals(3, work.stopReason)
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
