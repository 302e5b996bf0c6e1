package executor

import app.dispatch.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs the tasks given to [execute] on [executor] one at a time, in order. */
class SerialExecutor(@JvmField val executor: Executor) : Executor {
  private val tasks = ArrayDeque<Runnable>()
  private var active: Runnable? = null

  @Synchronized override fun execute(command: Runnable) {
    tasks.add(DispatchRunnable(1, command, this))
    // While a task is active, a new one only waits in [tasks].
    if (active == null) scheduleNext()
  }

  @Synchronized fun scheduleNext() {
    // An empty queue sets active to null, so the next execute starts a new chain.
    active = tasks.poll()
    active?.let { executor.execute(it) }
  }
}
