/*
 * Image or video style: the base sizing plus an optional border and the media's own width and
 * height.
 */
package styles

import models.Margins
import models.RawInsets

class ImageStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val border: Border?,
    @JvmField val realWidth: Double,
    @JvmField val realHeight: Double,
) : BaseStyle(width, height, margin, padding, visible)
