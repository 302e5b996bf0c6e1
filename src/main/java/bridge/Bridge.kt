package bridge

import android.graphics.Typeface
import session.Entry

fun interface TypefaceCallback {
  fun onTypefaceLoaded(typeface: Typeface)
}

class ReplyHolder(@JvmField val result: Any?)

class EntryRegistry {
  @JvmField val active = HashSet<Entry>()
  @JvmField val pending = HashSet<Entry>()
  @JvmField val byKey = HashMap<Any?, Entry>()

  /** Maps the entry under its key while its state's holder is active. */
  fun refresh(entry: Entry) {
    // An entry without state is left as it is.
    val state = entry.state ?: return
    // An inactive holder neither adds nor removes a mapping, so a stale key stays.
    if (state.holder?.status?.isActive() == true) byKey[state.key()] = entry
  }
}
