package styles

import models.Margins
import models.RawInsets

/** Unlike other styles, height here is in dp. */
class RatingStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val numberOfStars: Int,
    @JvmField val isHalfStepAllowed: Boolean,
    @JvmField val color: String,
    @JvmField val border: Border?,
) : BaseStyle(width, height, margin, padding, visible)
