/*
 * Layout data: the bounds of each display feature as a Rect.
 */
package window

import android.graphics.Rect

class LayoutInfo(@JvmField val displayFeatures: List<Rect>)
