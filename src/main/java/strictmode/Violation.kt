/*
 * Open unchecked exception carrying only a message.
 */
package strictmode

open class Violation(message: String) : RuntimeException(message)
