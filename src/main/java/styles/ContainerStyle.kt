/*
 * Container style that adds an optional background, border, animation and display size to the
 * shared base sizing and visibility.
 */
package styles

import enums.DisplayType
import models.AnimationStyle
import models.Margins
import models.RawInsets

class ContainerStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val background: Background?,
    @JvmField val border: Border?,
    @JvmField val animation: AnimationStyle?,
    @JvmField val displaySize: DisplayType?,
) : BaseStyle(width, height, margin, padding, visible)
