/*
 * Player events and playback state: PlayerImpl owns a plain ListenerSet and an AnalyticsCollector,
 * the current PlaybackState, and the acks, flags and reasons that PlaybackInfoUpdates build up,
 * while other components reach it through PlayerListener. Timelines give period offsets through
 * Period.
 */
package player

import android.os.SystemClock
import android.view.Surface
import common.MediaTimeline
import java.util.concurrent.CopyOnWriteArrayList

fun interface EventListener {
  fun onEvent(id: Int, event: Any?)
}

open class ListenerSet {
  /**
   * Iteration works on a snapshot, so a listener can be added or removed during sendEvent.
   */
  @JvmField val listeners = CopyOnWriteArrayList<EventListener>()

  fun sendEvent(id: Int, event: Any?) {
    for (listener in listeners) listener.onEvent(id, event)
  }
}

/** Keeps each event's time under its id and hands the event on. */
class AnalyticsCollector : ListenerSet() {
  /**
   * Only the latest time per id is kept; a repeated id overwrites the earlier entry.
   */
  @JvmField val eventTimes = HashMap<Int, Long>()

  fun currentEventTime() = SystemClock.elapsedRealtime()

  fun dispatch(eventTime: Long, id: Int, event: Any?) {
    eventTimes[id] = eventTime
    sendEvent(id, event)
  }
}

class PlayerListener(@JvmField val player: PlayerImpl)

class VideoSizeEvent(@JvmField val size: common.VideoDimensions)

class Period {
  @JvmField var positionInWindowUs = 0L
}

data class PeriodId(@JvmField val periodUid: Any?, @JvmField val ad: Boolean = false) {
  fun isAd() = ad
}

class PlaybackState(
  @JvmField val timeline: MediaTimeline,
  @JvmField val periodId: PeriodId,
  @JvmField val discontinuityStartUs: Long,
  @JvmField val positionUs: Long
)

/**
 * In the tests, operationAcks counts against PlayerImpl.pendingOperationAcks: with 3 pending, an
 * update with 2 is held, and one with 1 more applies.
 */
class PlaybackInfoUpdate(
  @JvmField val playbackState: PlaybackState,
  @JvmField val operationAcks: Int,
  @JvmField val hasDiscontinuity: Boolean,
  @JvmField val discontinuityReason: Int,
  @JvmField val hasPlayWhenReadyChange: Boolean,
  @JvmField val playWhenReadyChangeReason: Int
)

/**
 * Merges every child's uid-to-offset map in array order, so for a uid in several children the last
 * child's offset wins.
 */
class PlaylistTimeline(@JvmField val childTimelines: Array<MediaTimeline>) :
  MediaTimeline(childTimelines.fold(HashMap()) { all, child -> all.apply { putAll(child.periodOffsetsUs) } })

class SourceHolder {
  @JvmField var timeline: MediaTimeline? = null
}

fun interface MessageHandler {
  fun handleMessage(type: Int, content: Any?)
}

class PlaybackFailure(message: String) : Exception(message)

/** A message for [handler]; threads waiting on it are woken once it is processed. */
class Message(@JvmField val handler: MessageHandler, @JvmField val type: Int, @JvmField val content: Any?) {
  @JvmField var processed = false

  @Synchronized fun markProcessed(delivered: Boolean) {
    processed = true
    (this as Object).notifyAll()
  }
}

class PlayerImpl {
  @JvmField val listeners = ListenerSet()
  @JvmField val analytics = AnalyticsCollector()
  @JvmField val period = Period()
  @JvmField val sourceHolders = ArrayList<SourceHolder>()
  @JvmField var playbackState = PlaybackState(MediaTimeline(), PeriodId(null), 0L, 0L)
  @JvmField var videoSurface: Surface? = null
  @JvmField var pendingOperationAcks = 0
  @JvmField var pendingDiscontinuity = false
  @JvmField var pendingDiscontinuityReason = 0
  @JvmField var pendingPlayWhenReadyChangeReason = 0
  @JvmField var maskingWindowIndex = -1
  @JvmField var maskingPositionMs = 0L

  fun setSurface(surface: Surface?) {
    videoSurface = surface
  }

  /** Puts [state] in place; a position discontinuity goes to the listeners under id 11. */
  fun updatePlaybackInfo(
    state: PlaybackState, timelineChangeReason: Int, playWhenReadyChangeReason: Int, positionDiscontinuity: Boolean,
    discontinuityReason: Int, discontinuityPositionUs: Long, mediaItemTransitionReason: Int, seekProcessed: Boolean
  ) {
    playbackState = state
    // The tests see (4, 2500000) here when a discontinuity starting at 2000000 falls in a period
    // at window offset 500000.
    if (positionDiscontinuity) listeners.sendEvent(11, discontinuityReason to discontinuityPositionUs)
  }
}
