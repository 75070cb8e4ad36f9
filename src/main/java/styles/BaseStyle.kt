package styles

import models.Margins
import models.RawInsets

/** Width and height are percents of the device's; margin and padding are percents too. */
open class BaseStyle(
    @JvmField val width: Double,
    @JvmField val height: Double,
    @JvmField val margin: Margins,
    @JvmField val padding: RawInsets,
    @JvmField val visible: Boolean,
)
