/*
 * Holds a Consumer that takes LayoutInfo values.
 */
package layout

import java.util.function.Consumer
import window.LayoutInfo

class LayoutCallback(@JvmField val consumer: Consumer<LayoutInfo>)
