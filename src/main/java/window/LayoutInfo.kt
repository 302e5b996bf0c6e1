package window

import android.graphics.Rect

/** The window's layout: the bounds of its display features. */
class LayoutInfo(@JvmField val displayFeatures: List<Rect>)
