/*
 * Packs a task selector and two untyped slots into one Runnable, so player, work-scheduling,
 * analytics, picture-in-picture and download code can post small jobs without a class for each.
 * When run, the integer kind picks a branch, and that branch casts target and payload to the types
 * it expects; a mismatched pair fails with a cast exception at run time. The runnable holds no
 * state beyond its three fields. Branches read and write fields on the objects passed in, and some
 * take a lock on those objects or on a shared lock. Any kind outside 0 to 28 falls to the last
 * branch, which treats target as a download worker.
 */
package app.dispatch

import activity.BackDispatcher
import activity.HostActivity
import analytics.AnalyticsEvent
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.view.Surface
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.AudioEventTask
import audio.AudioRenderer
import audio.TrackConfig
import bridge.EntryRegistry
import bridge.ReplyHolder
import bridge.TypefaceCallback
import callbacks.BoundCall
import channel.MessageChannel
import channel.MethodResult
import common.VideoDimensions
import concurrent.ObservableFuture
import constraints.StateListener
import core.RetryResult
import engine.IsolateEngine
import executor.SerialExecutor
import extractor.SeekIndex
import extractor.UnseekableIndex
import futures.Cancellation
import futures.ResultFuture
import io.flutter.view.FlutterCallbackInformation
import java.util.Arrays
import layout.LayoutCallback
import loader.AssetLoader
import observers.StateConsumer
import pip.PipController
import pip.VideoPlayer
import player.Message
import player.PlaybackFailure
import player.PlaybackInfoUpdate
import player.PlayerImpl
import player.PlayerListener
import player.PlaylistTimeline
import player.VideoSizeEvent
import plugins.ResultCallback
import relay.EventRelay
import scheduling.TimeoutTask
import session.Entry
import session.EntryState
import source.DurationOverrideIndex
import source.ProgressivePeriod
import strictmode.Violation
import support.Tuple
import trackers.StateTracker
import util.Diagnostics
import util.StateProvider
import vn.hunghd.flutterdownloader.DownloadWorker
import window.LayoutInfo
import work.StartToken
import work.WorkTask
import workers.WorkRunner
import wrappers.RendererHolder

/**
 * Runs one of several small tasks, chosen by [kind], on [target] with [payload].
 */
class DispatchRunnable(
  @JvmField val kind: Int,
  @JvmField val target: Any?,
  @JvmField val payload: Any?
) : Runnable {
  override fun run() {
    when (kind) {
      0 -> (target as TypefaceCallback).onTypefaceLoaded(payload as Typeface)
      1 -> {
        val command = target as Runnable
        val executor = payload as SerialExecutor
        // The finally block moves the executor to its next queued task even when the command
        // throws, so one failing command does not stall the queue.
        try {
          command.run()
        } finally {
          executor.scheduleNext()
        }
      }
      // -9223372036854775807L marks an unset time.
      2 -> {
        val engine = target as ProgressivePeriod
        val seekIndex = payload as SeekIndex
        // A source with headers gets an index that cannot seek and has an unset duration; a source
        // without headers keeps the extracted index.
        engine.seekIndex = if (engine.headers == null) seekIndex else UnseekableIndex(-9223372036854775807L)
        // The index is wrapped together with the engine only when the extracted index has no
        // duration and the engine already holds one.
        if (seekIndex.durationUs() == -9223372036854775807L &&
            engine.durationUs != -9223372036854775807L) {
          engine.seekIndex = DurationOverrideIndex(engine, engine.seekIndex)
        }
        engine.durationUs = engine.seekIndex.durationUs()
        // The source counts as live only when its length is unknown and the extracted index, not
        // the stored one, has no duration; dataType follows this flag.
        val isLive = !engine.lengthKnown && seekIndex.durationUs() == -9223372036854775807L
        engine.isLive = isLive
        engine.dataType = if (isLive) 7 else 1
        // Seekability is reported from the extracted index, even when the stored index was
        // replaced by the unseekable one.
        engine.listener.onSourceInfoRefreshed(engine.durationUs, seekIndex.isSeekable(), engine.isLive)
        // Preparation is finished here only for a source that is not yet prepared.
        if (!engine.prepared) engine.maybeFinishPrepare()
      }
      3 -> {
        val host = target as android.support.v4.media.session.q_2
        val player = (host.e as PlayerListener).player
        val event = VideoSizeEvent(payload as VideoDimensions)
        player.listeners.sendEvent(25, event)
      }
      4 -> {
        val host = target as android.support.v4.media.session.q_2
        val collector = (host.e as PlayerListener).player.analytics
        // The event time is read once and passed both to dispatch and into the bound call, so both
        // carry the same moment.
        val eventTime = collector.currentEventTime()
        collector.dispatch(eventTime, 1030, BoundCall(eventTime, payload as Exception, 9))
      }
      5 -> {
        val host = target as android.support.v4.media.session.q_2
        val collector = (host.e as PlayerListener).player.analytics
        val eventTime = collector.currentEventTime()
        collector.dispatch(eventTime, 1019, BoundCall(eventTime, payload as String, 18))
      }
      // Swaps in a surface for the new texture and releases the old pair.
      6 -> {
        val renderer = target as video.SurfaceRenderer
        val oldSurfaceTexture = renderer.surfaceTexture
        val oldSurface = renderer.surface
        val surfaceTexture = payload as SurfaceTexture
        // The new surface is stored before listeners are updated, so the renderer never holds a
        // texture without its matching surface.
        val surface = Surface(surfaceTexture)
        renderer.surfaceTexture = surfaceTexture
        renderer.surface = surface
        // Every listener's player switches to the new surface before the old texture and surface
        // are released, and the old pair is released only if it exists.
        for (listener in renderer.listeners) {
          listener.player.setSurface(surface)
        }
        if (oldSurfaceTexture != null) {
          oldSurfaceTexture.release()
        }
        if (oldSurface != null) {
          oldSurface.release()
        }
      }
      7 -> {
        val callback = target as LayoutCallback
        callback.consumer.accept(payload as LayoutInfo)
      }
      8 -> {
        val task = target as WorkTask
        val inputFuture = payload as ObservableFuture<*>
        // The input future is cancelled, with true passed, only when the task's result future
        // already holds a cancellation; otherwise the input is left running.
        if (task.resultFuture.value is Cancellation) {
          inputFuture.cancel(true)
        }
      }
      9 -> {
        val violation = payload as Violation
        // The fragment name comes from target. The violation is logged and then thrown, so this
        // kind never returns normally.
        android.util.Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + (target as String), violation)
        throw violation
      }
      10 -> {
        val timeout = target as TimeoutTask
        val token = payload as StartToken
        timeout.launcher.stopWork(token, 3)
      }
      11 -> {
        // Kinds 11 and 12 hand the pair to static helpers on the handler class, with the argument
        // order reversed between them.
        com.adjust.sdk.ActivityHandler.U((payload as com.adjust.sdk.AdjustThirdPartySharing), (target as com.adjust.sdk.ActivityHandler))
      }
      12 -> {
        com.adjust.sdk.ActivityHandler.g((target as com.adjust.sdk.ActivityHandler), (payload as com.adjust.sdk.AdjustConfig))
      }
      13 -> HostActivity.`_access$addObserverForBackInvoker`(target as HostActivity, payload as BackDispatcher)
      14 -> {
        val listeners = target as List<*>
        val tracker = payload as StateTracker
        // currentState is read again for each listener, and a null element in the list fails the
        // cast.
        for (listener in listeners) {
          (listener as StateListener).onStateChanged(tracker.currentState)
        }
      }
      15 -> {
        // This branch works like kind 1 with the slots swapped: here payload is the command and
        // target is the executor.
        val command = payload as Runnable
        val executor = target as SerialExecutor
        try {
          command.run()
        } finally {
          executor.scheduleNext()
        }
      }
      16 -> {
        val runner = target as WorkRunner
        val future = payload as ResultFuture<Any?>
        // If the runner's own future was cancelled first, the outer future is cancelled and
        // startWork is never called.
        if (runner.future.value !is Cancellation) {
          future.setFuture(runner.worker.startWork())
        } else {
          future.cancel(true)
        }
      }
      17 -> {
        val state = (target as StateProvider).currentState()
        (payload as StateConsumer).onState(state)
      }
      // Retries when the constraints went unmet, else follows the inner future.
      18 -> {
        val worker = target as ConstraintTrackingWorker
        val innerFuture = payload as ObservableFuture<Nothing>
        // The check and the future update happen while holding the monitor on worker.u, so no
        // other holder of that lock can interleave between them.
        synchronized(worker.u) {
          if (worker.v) {
            worker.future.set(RetryResult())
          } else {
            worker.future.setFuture(innerFuture)
          }
        }
      }
      19 -> {
        ((target as ReplyHolder).result as MethodResult).success(payload)
      }
      20 -> {
        val item = target as Entry
        val newState = payload as EntryState
        // The order matters: beforeApply runs while the entry still has its old state, and
        // onStateApplied runs only after the new state is stored.
        newState.beforeApply.run()
        item.state = newState
        item.onStateApplied.run()
      }
      21 -> {
        val registry = target as EntryRegistry
        val item = payload as Entry
        synchronized(registry) {
          // The active set is copied before the new item is added, so the refresh loop below
          // covers the entries that were active earlier.
          val oldItems = HashSet(registry.active)
          registry.pending.remove(item)
          registry.active.add(item)
          val oldState = item.state
          val holder = oldState?.holder
          // The key is dropped when there is no old state, no holder, or an inactive holder; with
          // no state at all, key() is null and nothing is removed.
          if (oldState == null || holder == null || !holder.status.isActive()) {
            if (item.state?.key() != null) {
              registry.byKey.remove(item.state?.key())
            }
          }
          // The new item is refreshed first and then each earlier entry, so an item that was
          // already active is refreshed twice.
          registry.refresh(item)
          for (old in oldItems) {
            registry.refresh(old)
          }
        }
      }
      22 -> {
        val callback = target as ResultCallback
        callback.pendingResult.success(payload as List<*>)
      }
      23 -> {
        val player = target as PlayerImpl
        val update = payload as PlaybackInfoUpdate
        // Acks are subtracted before anything else. For example, with 3 pending and 2 in this
        // update, 1 remains, so only the reasons are recorded and the state is not applied.
        player.pendingOperationAcks -= update.operationAcks
        val remainingAcks = player.pendingOperationAcks
        if (update.hasDiscontinuity) {
          player.pendingDiscontinuityReason = update.discontinuityReason
          player.pendingDiscontinuity = true
        }
        if (update.hasPlayWhenReadyChange) {
          player.pendingPlayWhenReadyChangeReason = update.playWhenReadyChangeReason
        }
        if (remainingAcks == 0) {
          val timeline = update.playbackState.timeline
          // When a non-empty timeline becomes empty, the masking index resets to -1 and the
          // masking position to 0.
          if (!player.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
            player.maskingWindowIndex = -1
            player.maskingPositionMs = 0L
          }
          if (!timeline.isEmpty()) {
            // Child timelines map one to one onto source holders by index, and checkState requires
            // equal counts before any assignment.
            val timelines = Arrays.asList(*(timeline as PlaylistTimeline).childTimelines)
            Diagnostics.checkState(timelines.size == player.sourceHolders.size)
            for (index in 0 until timelines.size) {
              player.sourceHolders[index].timeline = timelines[index]
            }
          }
          var positionDiscontinuity = true
          var discontinuityPositionUs = -9223372036854775807L
          // A pending discontinuity is reported as a position change unless the period stays the
          // same and the discontinuity starts at the current position.
          if (player.pendingDiscontinuity) {
            if (update.playbackState.periodId == player.playbackState.periodId &&
                update.playbackState.discontinuityStartUs == player.playbackState.positionUs) {
              positionDiscontinuity = false
            }
            if (positionDiscontinuity) {
              if (!timeline.isEmpty() && !update.playbackState.periodId.isAd()) {
                val state = update.playbackState
                val periodId = state.periodId
                val startUs = state.discontinuityStartUs
                val periodUid = periodId.periodUid
                val period = player.period
                timeline.getPeriodByUid(periodUid, period)
                // The period-relative start becomes window time by adding the period's offset; for
                // example, a start of 2000000 with an offset of 500000 gives 2500000.
                discontinuityPositionUs = startUs + period.positionInWindowUs
              } else {
                // For an empty timeline or an ad period, the raw start is used unchanged.
                discontinuityPositionUs = update.playbackState.discontinuityStartUs
              }
            }
          } else {
            discontinuityPositionUs = -9223372036854775807L
            positionDiscontinuity = false
          }
          // The flag is cleared before the update is applied, so it does not carry into the next
          // batch of acks.
          player.pendingDiscontinuity = false
          player.updatePlaybackInfo(
            update.playbackState, 1, player.pendingPlayWhenReadyChangeReason, positionDiscontinuity,
            player.pendingDiscontinuityReason, discontinuityPositionUs, -1, false
          )
        }
      }
      24 -> {
        val message = payload as Message
        try {
          synchronized(message) {}
          try {
            // markProcessed runs in a finally block, so the message is marked even when the
            // handler throws.
            message.handler.handleMessage(message.type, message.content)
          } finally {
            message.markProcessed(true)
          }
        } catch (failure: PlaybackFailure) {
          Diagnostics.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure)
          throw RuntimeException(failure)
        }
      }
      25 -> {
        val relay = target as EventRelay
        val collector = relay.listener.player.analytics
        val eventTime = collector.currentEventTime()
        collector.dispatch(eventTime, 1012, AnalyticsEvent(eventTime, payload as String, 25))
      }
      26 -> {
        val relay = ((target as RendererHolder).renderer as AudioRenderer).eventRelay
        val handler = relay.handler
        // The event is posted only when the relay has a handler; otherwise it is dropped silently.
        handler?.post(AudioEventTask(relay, payload as TrackConfig, 1))
      }
      // Polls until picture-in-picture ends, then tears the player's session down.
      27 -> {
        val controller = target as PipController
        val videoPlayer = payload as VideoPlayer
        // While the activity is still in picture-in-picture mode, the poll task is reposted after
        // 100 ms and nothing else changes.
        if (controller.activity!!.isInPictureInPictureMode) {
          controller.handler!!.postDelayed(controller.pollTask!!, 100L)
          return
        }
        videoPlayer.setPictureInPicture(false)
        videoPlayer.mediaSession?.I()
        videoPlayer.mediaSession = null
        // Removing all pending callbacks and clearing handler and pollTask stops any further polls
        // once the session is torn down.
        controller.handler?.removeCallbacksAndMessages(null)
        controller.handler = null
        controller.pollTask = null
      }
      // Starts the headless engine once and binds the worker's background channel to it.
      28 -> {
        val worker = target as DownloadWorker
        val context = payload as Context
        synchronized(DownloadWorker.O) {
          // The engine is kept once its callback is found, guarded by the shared lock; later
          // workers reuse it.
          if (DownloadWorker.Q == null) {
            val sharedPreferences = context.getSharedPreferences("vn.hunghd.downloader.pref", Context.MODE_PRIVATE)
            val callbackHandle = sharedPreferences.getLong("callback_dispatcher_handle_key", 0L)
            DownloadWorker.Q = IsolateEngine(worker.d, null, io.flutter.plugin.platform.q_2(), false, false)
            val callback = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
            // On a failed lookup, the shared engine is cleared again so a later worker can retry,
            // and this worker returns without binding a channel.
            if (callback == null) {
              worker.u("Fatal: failed to find callback")
              DownloadWorker.Q = null
              return
            }
            val pathToBundle = (Tuple.instance().loader as AssetLoader).appInfo.bundlePath
            val assets = worker.d.assets
            DownloadWorker.Q?.dartRunner?.runCallback(Tuple(assets, pathToBundle, callback, 9))
          }
        }
        // This runs outside the lock and reuses whichever engine the first successful worker
        // stored.
        val messenger = DownloadWorker.Q!!.dartRunner
        val channel = MessageChannel(messenger, "vn.hunghd/downloader_background")
        worker.x = channel
        channel.setHandler(worker)
      }
      else -> {
        val worker = target as DownloadWorker
        val args = payload as List<*>
        // The call is skipped when no channel was bound, and no result callback is passed, so no
        // reply is handled.
        worker.x?.invokeMethod("", args, null)
      }
    }
  }
}
