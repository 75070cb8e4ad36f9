/*
 * Close-button style: the shared base sizing plus an optional container side to place it on.
 */
package styles

import enums.ContainerPosition
import models.Margins
import models.RawInsets

class CloseButtonStyle(
    width: Double, height: Double, margin: Margins, padding: RawInsets, visible: Boolean,
    @JvmField val position: ContainerPosition?,
) : BaseStyle(width, height, margin, padding, visible)
