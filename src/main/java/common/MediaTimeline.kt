/*
 * Maps period uids to window offsets; getPeriodByUid writes the offset into the given Period, and
 * getValue throws NoSuchElementException for an unknown uid.
 */
package common

import player.Period

class VideoDimensions(@JvmField val width: Int, @JvmField val height: Int)

open class MediaTimeline(@JvmField val periodOffsetsUs: Map<Any?, Long> = emptyMap()) {
  fun isEmpty() = periodOffsetsUs.isEmpty()

  fun getPeriodByUid(uid: Any?, period: Period): Period {
    period.positionInWindowUs = periodOffsetsUs.getValue(uid)
    return period
  }
}
