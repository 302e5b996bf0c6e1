/*
 * Holds a progressive period's seek index, duration, live flag, data type and prepared state, and
 * the listener to tell of new source info.
 */
package source

import extractor.SeekIndex

fun interface SourceInfoListener {
  fun onSourceInfoRefreshed(durationUs: Long, seekable: Boolean, live: Boolean)
}

class ProgressivePeriod(
  @JvmField val listener: SourceInfoListener,
  @JvmField val headers: Any?,
  @JvmField val lengthKnown: Boolean
) {
  lateinit var seekIndex: SeekIndex
  @JvmField var durationUs = -9223372036854775807L
  @JvmField var isLive = false
  @JvmField var dataType = 1
  @JvmField var prepared = false

  fun maybeFinishPrepare() {
    prepared = true
  }
}

/** [index] with the period's duration in place of its own. */
class DurationOverrideIndex(private val period: ProgressivePeriod, index: SeekIndex) : SeekIndex by index {
  /**
   * Read from the period at each call, so later changes to its durationUs show through.
   */
  override fun durationUs() = period.durationUs
}
