/*
 * Entries hold a replaceable state and an after-apply hook; each state brings a before-apply hook,
 * an optional Holder and a key.
 */
package session

class Entry(@JvmField var state: EntryState?, @JvmField val onStateApplied: Runnable)

class EntryState(@JvmField val beforeApply: Runnable, @JvmField val holder: Holder?, private val key: Any?) {
  fun key() = key
}

class Holder(@JvmField var status: Status)

enum class Status {
  ACTIVE, INACTIVE;

  fun isActive() = this == ACTIVE
}
