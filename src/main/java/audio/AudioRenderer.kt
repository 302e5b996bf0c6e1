/*
 * Carries audio track settings to analytics: AudioEventTask follows relay.listener.player to the
 * player's collector and dispatches a BoundCall of its config and kind under id 1031.
 */
package audio

import callbacks.BoundCall
import relay.EventRelay

class TrackConfig(@JvmField val encoding: Int, @JvmField val sampleRate: Int, @JvmField val channelConfig: Int)

class AudioRenderer(@JvmField val eventRelay: EventRelay)

class AudioEventTask(@JvmField val relay: EventRelay, @JvmField val config: TrackConfig, @JvmField val kind: Int) : Runnable {
  override fun run() {
    val collector = relay.listener.player.analytics
    val eventTime = collector.currentEventTime()
    collector.dispatch(eventTime, 1031, BoundCall(eventTime, config, kind))
  }
}
