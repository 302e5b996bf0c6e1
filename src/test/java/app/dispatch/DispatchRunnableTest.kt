/*
 * Each test builds DispatchRunnables from a kind number, a target and a payload, runs them on
 * Robolectric's main looper through dispatch, and asserts the effect on the target, the payload or
 * shared state. The listeners registered in init and the callbacks under test append to events,
 * which most tests compare with an expected list.
 */
package app.dispatch

import activity.*
import android.app.Activity
import android.app.PictureInPictureParams
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.q_2
import android.view.Surface
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.*
import bridge.*
import callbacks.BoundCall
import channel.MethodResult
import com.adjust.sdk.*
import common.*
import constraints.StateListener
import core.RetryResult
import executor.SerialExecutor
import extractor.SeekIndex
import futures.ResultFuture
import io.flutter.view.FlutterCallbackInformation
import layout.LayoutCallback
import observers.StateConsumer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pip.*
import player.*
import plugins.ResultCallback
import relay.EventRelay
import scheduling.*
import session.*
import source.*
import strictmode.Violation
import trackers.StateTracker
import video.SurfaceRenderer
import vn.hunghd.flutterdownloader.DownloadWorker
import window.LayoutInfo
import work.*
import workers.*
import wrappers.RendererHolder

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
  private val main = Looper.getMainLooper()
  private val unset = -9223372036854775807L
  private val player = PlayerImpl()
  private val listener = PlayerListener(player)
  /**
   * JUnit makes a new instance for each test method, so events starts empty every time.
   */
  private val events = ArrayList<Any?>()

  init {
    player.listeners.listeners.add { id, e -> events.add(id to e) }
    player.analytics.listeners.add { id, e -> events.add(id to (e as BoundCall).value) }
    // Q is static and the engine test sets it; clearing it here lets
    // workerWithoutCallbackLogsAndStaysUnbound expect null.
    DownloadWorker.Q = null
  }

  /** Runs a task as the app does: posted to the main looper. */
  private fun dispatch(kind: Int, target: Any?, payload: Any?) {
    Handler(main).post(DispatchRunnable(kind, target, payload))
    // idle() runs every task that is due, including ones the dispatched task posts, and rethrows a
    // task's exception, so failing cases wrap dispatch in assertThrows.
    shadowOf(main).idle()
  }

  // Work

  @Test fun serialExecutorRunsTasksInOrderPastAThrowingOne() {
    val serial = SerialExecutor { Handler(main).post(it) }
    serial.execute { events.add("a") }
    serial.execute { throw IllegalStateException() }
    serial.execute { events.add("c") }
    assertThrows(IllegalStateException::class.java) { shadowOf(main).idle() }
    // The third task runs on the next idle(), so the next task was scheduled even though the
    // second one threw.
    shadowOf(main).idle()
    assertEquals(listOf("a", "c"), events)
  }

  @Test fun entryFirstTaskSchedulesNextWhenItThrows() {
    // This executor only records what it gets: the first execute hands its wrapper over at once
    // and the second is queued, leaving one event.
    val serial = SerialExecutor { events.add(it) }
    serial.execute {}
    serial.execute {}
    // Kind 15 runs the throwing payload yet still calls scheduleNext, handing over the queued
    // wrapper, so events reaches 2.
    assertThrows(IllegalStateException::class.java) { dispatch(15, serial, Runnable { throw IllegalStateException() }) }
    assertEquals(2, events.size)
  }

  @Test fun timeoutStopsWorkThenItsRunningFutureIsCancelled() {
    val task = WorkTask()
    val input = ResultFuture<Any?>()
    dispatch(8, task, input)
    assertFalse(input.isDone)
    // Kind 10 stops the token's work with reason 3 and cancels its resultFuture; before that, kind
    // 8 left input untouched, and after it kind 8 cancels input.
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
    // Kind 16 made caller follow the worker's future, and setFuture copies that future's value
    // once it completes.
    assertEquals("done", caller.value)
    val cancelled = ResultFuture<Any?>().apply { cancel(true) }
    val other = ResultFuture<Any?>()
    // The runner's future is already cancelled, so startWork, which would throw, is never called
    // and other is cancelled instead.
    dispatch(16, WorkRunner(cancelled, object : Worker { override fun startWork() = throw AssertionError() }), other)
    assertTrue(other.isCancelled)
  }

  @Test fun constraintWorkerRetriesOrFollowsInnerFuture() {
    // With v set, kind 18 completes the worker's future with a RetryResult at once.
    val unmet = ConstraintTrackingWorker().apply { v = true }
    dispatch(18, unmet, ResultFuture<Any?>())
    assertTrue(unmet.future.value is RetryResult)
    val met = ConstraintTrackingWorker()
    val inner = ResultFuture<Any?>()
    // With v clear, the worker's future follows inner and stays pending until inner.set(7).
    dispatch(18, met, inner)
    assertFalse(met.future.isDone)
    inner.set(7)
    assertEquals(7, met.future.value)
    val cancelling = ConstraintTrackingWorker()
    val followed = ResultFuture<Any?>()
    dispatch(18, cancelling, followed)
    cancelling.future.cancel(true)
    assertTrue(followed.isCancelled)
  }

  // Player

  private fun index(durationUs: Long) = object : SeekIndex {
    override fun durationUs() = durationUs
    override fun isSeekable() = true
  }

  @Test fun periodTakesSeekIndex() {
    val told = SourceInfoListener { d, s, l -> events.add(listOf(d, s, l)) }
    val icy = ProgressivePeriod(told, "icy", true)
    // Non-null headers ("icy") leave the stored index unseekable, while the listener is still told
    // seekable true.
    dispatch(2, icy, index(5L))
    assertFalse(icy.seekIndex.isSeekable())
    val live = ProgressivePeriod(told, null, false).apply { durationUs = 9L }
    dispatch(2, live, index(unset))
    // The index reports unset, so it is wrapped to report the period's 9; seeking still comes from
    // the index.
    assertTrue(live.seekIndex is DurationOverrideIndex && live.seekIndex.isSeekable() && live.prepared)
    // Events are (duration, seekable, live): the icy period reports unset rather than 5 and not
    // live, the other 9 and live.
    assertEquals(listOf(listOf(unset, true, false), listOf(9L, true, true)), events)
    assertEquals(listOf(1, 7), listOf(icy.dataType, live.dataType))
  }

  @Test fun playerEventsReachListeners() {
    val size = VideoDimensions(640, 480)
    val error = Exception("codec")
    // q_2 carries the listener in e; kind 3 sends a VideoSizeEvent to the player's listeners under
    // id 25.
    dispatch(3, q_2(listener), size)
    dispatch(4, q_2(listener), error)
    dispatch(5, q_2(listener), "video decoder")
    // Kind 25 dispatches even though the relay has no handler, unlike kind 26 below.
    dispatch(25, EventRelay(null, listener), "audio decoder")
    val (id, event) = events.removeAt(0) as Pair<*, *>
    assertSame(size, (event as VideoSizeEvent).size)
    assertEquals(25, id)
    assertEquals(listOf(1030 to error, 1019 to "video decoder", 1012 to "audio decoder"), events)
  }

  @Test fun rendererSwapsSurface() {
    val oldSurface = Surface(SurfaceTexture(0))
    val renderer = SurfaceRenderer().apply { surface = oldSurface; listeners.add(listener) }
    val texture = SurfaceTexture(1)
    // Kind 6 stores the texture, swaps in a new valid Surface, gives it to the player and
    // invalidates the old one.
    dispatch(6, renderer, texture)
    assertSame(texture, renderer.surfaceTexture)
    assertSame(renderer.surface, player.videoSurface)
    assertTrue(renderer.surface!!.isValid && !oldSurface.isValid)
  }

  private fun update(state: PlaybackState, acks: Int, discontinuity: Boolean = true) =
    PlaybackInfoUpdate(state, acks, discontinuity, 4, true, 2)

  @Test fun playerAppliesUpdatesOnceAllAcksArrive() {
    val child = MediaTimeline(mapOf("p" to 500000L))
    val timeline = PlaylistTimeline(arrayOf(child))
    val next = PlaybackState(timeline, PeriodId("p"), 2000000L, 7L)
    player.sourceHolders.add(SourceHolder())
    player.pendingOperationAcks = 3
    player.maskingWindowIndex = 3
    // Pending acks go from 3 to 1, so the discontinuity and both reasons are kept but the state is
    // not applied.
    dispatch(23, player, update(next, 2))
    assertTrue(player.pendingDiscontinuity && player.pendingDiscontinuityReason == 4 && player.pendingPlayWhenReadyChangeReason == 2)
    assertNotSame(next, player.playbackState)
    // Acks reach 0 and next is applied; the discontinuity kept from the first update is reported
    // at 2000000 plus p's offset 500000, which is 2500000.
    dispatch(23, player, update(next, 1, false))
    assertSame(next, player.playbackState)
    assertSame(child, player.sourceHolders[0].timeline)
    assertFalse(player.pendingDiscontinuity)
    // Each of the next three updates has 0 acks and applies at once; together they add two events,
    // carrying 7 and 3 as given, one update moving to an ad period and one to an empty timeline.
    dispatch(23, player, update(PlaybackState(timeline, PeriodId("p"), 7L, 0L), 0))
    dispatch(23, player, update(PlaybackState(timeline, PeriodId("p", true), 7L, 0L), 0))
    dispatch(23, player, update(PlaybackState(MediaTimeline(), PeriodId("p"), 3L, 0L), 0))
    assertEquals(listOf(11 to (4 to 2500000L), 11 to (4 to 7L), 11 to (4 to 3L)), events)
    assertEquals(-1, player.maskingWindowIndex)
    val two = PlaylistTimeline(arrayOf(child, child))
    // Two child timelines against one source holder are rejected.
    assertThrows(IllegalStateException::class.java) { dispatch(23, player, update(PlaybackState(two, PeriodId("p"), 0L, 0L), 0)) }
  }

  @Test fun messageIsMarkedProcessedEvenWhenHandlerFails() {
    val message = Message({ type, content -> events.add(type to content) }, 5, "x")
    dispatch(24, null, message)
    assertEquals(listOf(5 to "x"), events)
    val failing = Message({ _, _ -> throw PlaybackFailure("bad") }, 1, null)
    // PlaybackFailure is a checked Exception, so passing as RuntimeException shows it is rethrown
    // wrapped.
    assertThrows(RuntimeException::class.java) { dispatch(24, null, failing) }
    assertTrue(message.processed && failing.processed)
    assertEquals(1, ShadowLog.getLogsForTag("ExoPlayerImplInternal").size)
  }

  @Test fun audioTrackConfigReachesAnalyticsOnlyWithHandler() {
    val config = TrackConfig(2, 48000, 12)
    dispatch(26, RendererHolder(AudioRenderer(EventRelay(null, listener))), config)
    // Only with a handler is the task posted, then run by idle(), reaching analytics under 1031.
    dispatch(26, RendererHolder(AudioRenderer(EventRelay(Handler(main), listener))), config)
    assertEquals(listOf(1031 to config), events)
  }

  // App

  @Test fun callbacksReceiveTheirValues() {
    val info = LayoutInfo(emptyList())
    val tracker = StateTracker("on")
    dispatch(0, TypefaceCallback { events.add(it) }, Typeface.DEFAULT)
    dispatch(7, LayoutCallback { events.add(it) }, info)
    dispatch(19, ReplyHolder(MethodResult { events.add(it) }), "reply")
    dispatch(22, ResultCallback { events.add(it) }, listOf(1))
    // Kind 14 gives each listed listener the tracker's state, and kind 17 gives it to the
    // consumer, hence three "on".
    dispatch(14, listOf(StateListener { events.add(it) }, StateListener { events.add(it) }), tracker)
    dispatch(17, tracker, StateConsumer { events.add(it) })
    assertEquals(listOf(Typeface.DEFAULT, info, "reply", listOf(1), "on", "on", "on"), events)
  }

  @Test fun violationIsLoggedThenThrown() {
    val violation = Violation("reuse")
    // Kind 9 logs a message naming the target, then rethrows the same instance.
    assertSame(violation, assertThrows(Violation::class.java) { dispatch(9, "HomeFragment", violation) })
    assertEquals("Policy violation with PENALTY_DEATH in HomeFragment", ShadowLog.getLogsForTag("FragmentStrictMode")[0].msg)
  }

  @Test fun activityHandsOnBackInvokedDispatcher() {
    val activity = buildActivity(HostActivity::class.java).setup().get()
    val back = BackDispatcher()
    dispatch(13, activity, back)
    assertSame(activity.onBackInvokedDispatcher, back.invoker)
  }

  @Test fun entryStateIsAppliedBetweenItsHooks() {
    lateinit var entry: Entry
    entry = Entry(null) { events.add(entry.state) }
    val state = EntryState({ events.add(entry.state) }, null, "k")
    dispatch(20, entry, state)
    // beforeApply sees no state and onStateApplied sees the new one, so the state is set between
    // the two hooks.
    assertEquals(listOf(null, state), events)
  }

  @Test fun registryActivatesEntryAndRefreshesKeys() {
    val registry = EntryRegistry()
    fun entry(status: Status, key: String) = Entry(EntryState({}, Holder(status), key)) {}
    val old = entry(Status.ACTIVE, "old")
    val inactive = entry(Status.INACTIVE, "gone")
    registry.active.add(old)
    registry.pending.add(inactive)
    registry.byKey["gone"] = inactive
    // Kind 21 moves the entry from pending to active; byKey then holds only keys of ACTIVE
    // holders, dropping "gone" and adding "old".
    dispatch(21, registry, inactive)
    assertEquals(setOf(old, inactive), registry.active)
    assertTrue(registry.pending.isEmpty())
    assertEquals(mapOf("old" to old), registry.byKey)
    val active = entry(Status.ACTIVE, "new")
    dispatch(21, registry, active)
    assertSame(active, registry.byKey["new"])
  }

  @Test fun pipPollRepostsThenTearsDown() {
    val handler = Handler(main)
    val activity = buildActivity(Activity::class.java).setup().get()
    activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    val session = MediaSession()
    val video = VideoPlayer(session).apply { pictureInPicture = true }
    val inPip = PipController(activity, handler)
    val poll = DispatchRunnable(27, inPip, video)
    inPip.pollTask = poll
    dispatch(27, inPip, video)
    // Still in PiP, the poll is posted again; it stays pending after idle(), so it is scheduled
    // for later, and the session is kept.
    assertTrue(handler.hasCallbacks(poll) && !session.released)
    val out = PipController(buildActivity(Activity::class.java).setup().get(), handler).apply { pollTask = poll }
    // Out of PiP, the controller removes the poll from the shared handler, clears the PiP flag,
    // releases and drops the session, and clears its own handler and task.
    dispatch(27, out, video)
    assertFalse(handler.hasCallbacks(poll) || video.pictureInPicture)
    assertTrue(session.released && video.mediaSession == null && out.handler == null && out.pollTask == null)
  }

  // Outside SDKs

  @Test fun attributionHandlerTakesSharingAndConfig() {
    val handler = ActivityHandler()
    val sharing = AdjustThirdPartySharing(false)
    val config = AdjustConfig("token")
    dispatch(11, handler, sharing)
    dispatch(12, handler, config)
    assertEquals(listOf(sharing), handler.thirdPartySharing)
    assertSame(config, handler.config)
  }

  @Test fun workersShareOneEngineAndSendOnTheirChannel() {
    val context = getApplication()
    context.getSharedPreferences("vn.hunghd.downloader.pref", 0).edit().putLong("callback_dispatcher_handle_key", 7L).commit()
    val callback = FlutterCallbackInformation("callbackDispatcher", "main.dart")
    FlutterCallbackInformation.registered[7L] = callback
    val worker = DownloadWorker(context)
    // The first worker creates the engine kept in static Q; the second reuses it, so the callback
    // runs once.
    dispatch(28, DownloadWorker(context), context)
    dispatch(28, worker, context)
    val runner = DownloadWorker.Q!!.dartRunner
    assertSame(callback, runner.callbacks.single().callback)
    assertEquals("flutter_assets", runner.callbacks[0].bundlePath)
    assertSame(worker, worker.x!!.handler)
    dispatch(29, worker, listOf(1))
    // This fresh worker has no channel, so it sends nothing; only listOf(1) is recorded, with an
    // empty method.
    dispatch(29, DownloadWorker(context), listOf(2))
    assertEquals(listOf(listOf("vn.hunghd/downloader_background", "", listOf(1))), runner.sent)
  }

  @Test fun workerWithoutCallbackLogsAndStaysUnbound() {
    val worker = DownloadWorker(getApplication())
    dispatch(28, worker, worker.d)
    // Without a stored handle no callback is found, so neither channel nor engine is created.
    assertEquals("Fatal: failed to find callback", ShadowLog.getLogsForTag("DownloadWorker")[0].msg)
    assertNull(worker.x)
    assertNull(DownloadWorker.Q)
  }
}
