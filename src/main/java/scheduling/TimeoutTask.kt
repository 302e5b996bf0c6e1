package scheduling

import work.StartToken

class WorkLauncher {
  /** Stops the work started under [token]: its result future is cancelled and [reason] kept. */
  fun stopWork(token: StartToken, reason: Int) {
    // Volatile write before cancel, so listeners run by the cancel see the reason.
    token.work.stopReason = reason
    token.work.resultFuture.cancel(true)
  }
}

class TimeoutTask(@JvmField val launcher: WorkLauncher)
