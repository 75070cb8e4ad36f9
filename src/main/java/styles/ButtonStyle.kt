package styles

import models.Margins
import models.RawInsets

/** minHeight is in dp. */
class ButtonStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val font: Font,
    @JvmField val background: Background?,
    @JvmField val border: Border?,
    @JvmField val minHeight: Double,
) : BaseStyle(width, height, margin, padding, visible)
