/*
 * Holds the MethodResult a reply is delivered to.
 */
package plugins

import channel.MethodResult

class ResultCallback(@JvmField val pendingResult: MethodResult)
