// Stand-in for the media library's session: I() releases it.
package pip

class MediaSession {
  @JvmField var released = false

  fun I() {
    released = true
  }
}
