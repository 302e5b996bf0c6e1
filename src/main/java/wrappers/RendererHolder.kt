/*
 * Holds one renderer of any type; the tests put an AudioRenderer in it.
 */
package wrappers

class RendererHolder(@JvmField val renderer: Any?)
