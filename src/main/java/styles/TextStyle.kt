package styles

import enums.ViewVisibility
import models.Margins
import models.RawInsets

/** maxLines is -1 for no limit. */
class TextStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val font: Font,
    @JvmField val background: Background?,
    @JvmField val border: Border?,
    @JvmField val visibility: ViewVisibility,
    @JvmField val maxLines: Int,
) : BaseStyle(width, height, margin, padding, visible)
