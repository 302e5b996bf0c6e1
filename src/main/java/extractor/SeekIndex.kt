/*
 * Reports a stream's duration and seekability; UnseekableIndex answers false whatever duration it
 * holds.
 */
package extractor

interface SeekIndex {
  fun durationUs(): Long
  fun isSeekable(): Boolean
}

class UnseekableIndex(private val durationUs: Long) : SeekIndex {
  override fun durationUs() = durationUs
  override fun isSeekable() = false
}
