/*
 * Holds one untyped value in e; the tests wrap a PlayerListener in it.
 */
package android.support.v4.media.session

class q_2(@JvmField val e: Any?)
